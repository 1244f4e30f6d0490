/*
 * Puts this package first on the bean property-editor search path, so that editors here are found
 * before same-named ones elsewhere. It then registers BooleanEditor for primitive boolean.
 */
package com.nortetix.swing.editors;

import java.beans.PropertyEditorManager;

public class PropertyEditorUtils
{
    @SuppressWarnings("unused")
    public static void registerAll() {
        String[] paths = PropertyEditorManager.getEditorSearchPath();
        String[] newPaths = new String[paths.length + 1];
        newPaths[0] = PropertyEditorUtils.class.getPackage().getName();
        System.arraycopy(paths, 0, newPaths, 1, paths.length);
        PropertyEditorManager.setEditorSearchPath(newPaths);

        PropertyEditorManager.registerEditor(boolean.class, BooleanEditor.class);
    }
}
