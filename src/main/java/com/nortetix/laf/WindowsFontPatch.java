/*
 * Rewrites Swing's look-and-feel font defaults so that a fixed list of component keys use one font
 * family. patch() supplies the family. patchFonts captures the text field size, then calls one of
 * two patchFont overloads for each key. Each overload reads the key's current font from UIManager
 * and writes a replacement back.
 */
package com.nortetix.laf;

import java.awt.Font;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public class WindowsFontPatch {

  public void patch() {
    patchFonts("Tahoma");
  }

  public void unpatch() {
  }

 private void patchFonts(final String fontName) {
   // Read before any replacement, because TextField.font is itself replaced further down. A key
   // with no font default makes getFont return null, and the call then fails.
   final Font tfFont = UIManager.getDefaults().getFont("TextField.font");
   final int tfSize = tfFont.getSize();

   patchFont("Button.font", fontName);
   patchFont("CheckBox.font", fontName);
   patchFont("ComboBox.font", fontName);
   patchFont("EditorPane.font", fontName);
    // With a text field size of 11, formatted fields and text areas get 11 and password fields get
    // 12.
    patchFont("FormattedTextField.font", fontName, tfSize);
   patchFont("Label.font", fontName);
   patchFont("List.font", fontName);
   patchFont("RadioButton.font", fontName);
   patchFont("Panel.font", fontName);
    patchFont("PasswordField.font", fontName, tfSize + 1);
   patchFont("ProgressBar.font", fontName);
   patchFont("ScrollPane.font", fontName);
   patchFont("Spinner.font", fontName);
   patchFont("TabbedPane.font", fontName);
   patchFont("Table.font", fontName);
   patchFont("TableHeader.font", fontName);
    patchFont("TextArea.font", fontName, tfSize);
   patchFont("TextField.font", fontName);
   patchFont("TextPane.font", fontName);
   patchFont("TitledBorder.font", fontName);
   patchFont("ToggleButton.font", fontName);
   patchFont("Tree.font", fontName);
   patchFont("Viewport.font", fontName);
 }

 private void patchFont(final String uiResource, final String fontName) {
   final Font originalFont = UIManager.getFont(uiResource);

   // Only the family changes; the style and size are copied from the installed font.
   final FontUIResource newFont = new FontUIResource(fontName, originalFont.getStyle(), originalFont.getSize());

   UIManager.put(uiResource, newFont);
 }

  /**
   * Patch the Font for this element to the new overriding values
   */
  private void patchFont(final String uiResource, final String fontName, final int fontSize) {
    final Font originalFont = UIManager.getFont(uiResource);

    final FontUIResource newFont = new FontUIResource(fontName, originalFont.getStyle(), fontSize);

    UIManager.put(uiResource, newFont);
  }

}
