/*
 * Keeps one shared list of tag labels, loaded from label.dat by Java serialization when the holder
 * is first requested and written back only when saveLabelData is called. Adding a label skips any
 * whose tag is already present, then re-sorts the list by tag, ascending or descending per the
 * current sort mode. Every caller of getInstance sees the same list.
 */
package com.fenlalio.moefragmentex.dataholder;

import com.fenlalio.moefragmentex.app.Const;
import com.fenlalio.moefragmentex.type.Label;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionsLabelHolder {
    public static final File LABEL_FILE_PATH = new File(Const.APP_DATA_DIRECTORY, "label.dat");
    // 标签模式
    public static final int MODE_SORT_TAG_TOP = 10, MODE_SORT_TAG_BOTTOM = 11;
    private static CollectionsLabelHolder labelHolder;
    private List<Label> labels;
    /**
     * Changing this does not reorder existing labels; the new mode is applied the next time
     * addLabel sorts.
     */
    private int sortMode = MODE_SORT_TAG_TOP;

    /**
     * If the file is missing or unreadable, readLabelData leaves labels null, so an empty list
     * takes its place.
     */
    CollectionsLabelHolder() {
        readLabelData();
        if (labels == null) labels = new ArrayList<>();
    }

    public void setSortMode(int sortMode) {
        this.sortMode = sortMode;
    }

    public int getSortMode() {
        return sortMode;
    }

    /**
     * Returns the live list, not a copy, so changes made through it stay in the holder and are
     * saved with it.
     */
    public List<Label> getAllLabels() {
        return labels;
    }

    public String[] getAllStringLabels() {
        String[] stringlabels = new String[labels.size()];
        for (int i = 0; i < labels.size(); i++) {
            stringlabels[i] = labels.get(i).getTag();
        }
        return stringlabels;
    }

    /**
     * The first call builds the holder and so performs the file read.
     */
    public static CollectionsLabelHolder getInstance() {
        if (labelHolder == null) {
            labelHolder = new CollectionsLabelHolder();
        }
        return labelHolder;
    }

    public Label getLabel(int index) {
        return labels.get(index);
    }

    /**
     * Tags are compared with equals, so a label whose tag already exists is dropped and the stored
     * one is kept.
     */
    public void addLabel(Label label) {
        for (Label localLabel : labels) {
            if (localLabel.getTag().equals(label.getTag())) {
                return;
            }
        }
        labels.add(label);
        sort(sortMode);
    }

    class LabelComparator implements Comparator<Label> {
        private final int mode;

        LabelComparator(int mode) {
            this.mode = mode;
        }

        @Override
        public int compare(Label label1, Label label2) {
            int result = 0;
            // With tags "b" and "a", top mode orders a, b and bottom mode orders b, a; any other
            // mode returns 0 for every pair, and since Collections.sort is stable the order is
            // left as it was.
            switch (mode) {
                case MODE_SORT_TAG_TOP:
                    result = label1.getTag().compareTo(label2.getTag());
                    break;
                case MODE_SORT_TAG_BOTTOM:
                    result = -label1.getTag().compareTo(label2.getTag());
                    break;
            }
            return result;
        }
    }

    private void sort(int mode) {
        Collections.sort(labels, new LabelComparator(mode));
    }

    public void saveLabelData() {
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(LABEL_FILE_PATH)));
            // The whole list is written as one object, which readLabelData reads back as a single
            // List.
            oos.writeObject(labels);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            try {
                oos.close();
            } catch (Exception e) {
            }
        }
    }

    public void readLabelData() {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = new FileInputStream(LABEL_FILE_PATH);
            ois = new ObjectInputStream(new BufferedInputStream(fis));
            labels = (List<Label>) ois.readObject();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                // The file stream is closed even when the object stream could not be made.
                fis.close();
            } catch (Exception e) {
            }
        }
    }
}
