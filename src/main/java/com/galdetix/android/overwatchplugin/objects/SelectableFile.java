/*
 * Pairs a File with a Boolean selection flag that stays null until setSelected runs; unboxing it
 * before then throws.
 */
package com.galdetix.android.overwatchplugin.objects;

import java.io.File;

public class SelectableFile {
    private File file;
    private Boolean isSelected;
    public SelectableFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public Boolean isSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }
}
