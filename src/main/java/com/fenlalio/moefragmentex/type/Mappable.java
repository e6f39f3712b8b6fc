package com.fenlalio.moefragmentex.type;

import java.io.Serializable;

/**
 * 
 * interface Mappable 可映射(继承)图片
 * 
 */
public interface Mappable extends Serializable {
	/**
	 * getExtendsUrl 扩展资源的地址
	 */
	public String getExtendsUrl();

	/**
	 * hasExtends 判断有无扩展资源
	 */
	public boolean hasExtends();

	/**
	 * getGroupUrl 扩展资源组的地址
	 */
	public String getGroupUrl();

	/**
	 * isGroup 判断是否为扩展资源组
	 */
	public boolean isGroup();
}
