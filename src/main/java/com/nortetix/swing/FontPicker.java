/*
 * Builds a panel of three lists, font family, face and point size, plus a sample label showing the
 * current choice. Families and faces are gathered once from the local graphics environment before
 * the components exist; choosing a family fills the face list and selects its first face, and
 * choosing a face or size derives selectedFont at the chosen size and applies it to the sample.
 * showDialog wraps the panel in a modal OK/Cancel option pane and returns the font only for OK.
 */
package com.nortetix.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FontPicker extends JPanel {
	private static final Logger log = Logger.getLogger(FontPicker.class.getName());

	private JList family;
	private JList style;
	private JList size;
	private JLabel sampleText;
	private Map<String, List<Font>> fontFamilies;
	private Font selectedFont;

	public FontPicker() {
		generateFontLists();
		initComponents();
	}

	public Font getSelectedFont() {
		return selectedFont;
	}

	/** Convenience method.
	 *
	 * @return Selected font, or null if the user cancelled
	 */
	public Font showDialog() {
		return showDialog(null);
	}

	/** Convenience method.
	 * @param owner Parent frame, if any
	 * @return Selected font, or null if the user cancelled
	 */
	public Font showDialog(Frame owner) {
		JOptionPane jp = new JOptionPane(this, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = jp.createDialog(owner, "Choose Font");
		dialog.setSize(400, 300);
		dialog.setModal(true);
		dialog.setResizable(true);
		dialog.setVisible(true);
		// A value of Integer 0 is OK_OPTION; Cancel, closing the window or no choice all return
		// null.
		if (jp.getValue() != null) {
			if (new Integer(0).equals(jp.getValue())) {
				return getSelectedFont();
			}
		}
		return null;
	}

	/** Tries to match the passed-in font, may use a different font size.
	 *
	 * @param font Starting font
	 */
	public void setStartingFont(Font font) {
		if (font != null) {
			family.setSelectedValue(font.getFamily(), true);
			// getAllFonts yields one-point instances, so deriving size 1 lets Font.equals find the
			// matching face in the style list.
			style.setSelectedValue(font.deriveFont(1.0f), true);
			// A size missing from the list leaves the current size selected and setSelectedFont
			// then uses it, e.g. a 13-point font comes back at the default 12.
			size.setSelectedValue(font.getSize(), true);
			setSelectedFont(font);
		}
	}

	/** Sets sample text.
	 *
	 * @param sampleText Text to display
	 */
	public void setSampleText(String sampleText) {
		this.sampleText.setText(sampleText);
	}

	private void setSelectedFont(Font input) {
		if (input != null) {
			// The face's name and style are kept and the size comes from the size list's current
			// selection.
			Font actualFont = input.deriveFont(((Number)size.getSelectedValue()).floatValue());
			selectedFont = actualFont;

			Dimension dimension = sampleText.getSize();
			// Once the label has been laid out, its current size becomes its preferred size, so a
			// larger font does not make the panel grow.
			if (dimension.width != 0 && dimension.height != 0) {
				sampleText.setPreferredSize(dimension);
			}
			sampleText.setFont(actualFont);
			sampleText.revalidate();
		}
	}

	private void initComponents() {
		Box selectionLists = Box.createHorizontalBox();
		family = new JList(fontFamilies.keySet().toArray());
		style = new JList();
		Integer defaultSize = 12;
		size = new JList(new Integer[]{6, 8, 10, defaultSize, 14, 16, 18, 24, 36, 72});
		// The prototype sizes every cell to fit five digits instead of measuring each item.
		size.setPrototypeCellValue(99999);
		size.setSelectedValue(defaultSize, true);

		JScrollPane familyScrollPane = new JScrollPane(family);
		familyScrollPane.setMaximumSize(new Dimension(120, Integer.MAX_VALUE));
		selectionLists.add(familyScrollPane);
		selectionLists.add(Box.createHorizontalStrut(5));
		selectionLists.add(new JScrollPane(style));
		selectionLists.add(Box.createHorizontalStrut(5));
		JScrollPane sizeScrollPane = new JScrollPane(size);
		sizeScrollPane.setMaximumSize(new Dimension(50, Integer.MAX_VALUE));
		selectionLists.add(sizeScrollPane);

		sampleText = new JLabel("The quick brown fox jumped over the lazy dogs.");
		sampleText.setHorizontalAlignment(SwingConstants.CENTER);

		setLayout(new BorderLayout());
		add(selectionLists, BorderLayout.NORTH);
		add(sampleText, BorderLayout.CENTER);

		// Faces are Font objects, so the renderer shows each face's name rather than
		// Font.toString.
		style.setCellRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				return super.getListCellRendererComponent(jList, ((Font) value).getName(), index, isSelected, cellHasFocus);
			}
		});

		family.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				if (!evt.getValueIsAdjusting()) {
					String selectedFontName = (String) family.getSelectedValue();
					List<Font> styleList = fontFamilies.get(selectedFontName);
					style.setListData(styleList.toArray());
					// Selecting the first face fires the style listener, which updates
					// selectedFont and the sample.
					style.setSelectedIndex(0);
				}
			}
		});

		style.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent evt) {
				if (!evt.getValueIsAdjusting() && style.getSelectedValue() != null) {
					setSelectedFont((Font) style.getSelectedValue());
				}
			}
		});
		// Size changes re-derive from the last selected font, keeping its face; before any face is
		// chosen selectedFont is null and nothing happens.
		size.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent listSelectionEvent) {
				setSelectedFont(selectedFont);
			}
		});
	}

	private void generateFontLists() {
		// Use a LinkedHashMap to preserve insertion order
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		fontFamilies = new LinkedHashMap<String, List<Font>>(gEnv.getAvailableFontFamilyNames().length);
		List<Font> faces = null;
		String currentFamily = null;

		Font[] allFonts = gEnv.getAllFonts();
		// Fonts are grouped by comparing each family with the previous font's, so faces share a
		// list only when they arrive in a row; a family seen again later gets a new list that
		// replaces the earlier one, while its key keeps its first position.
		for (Font eachFont : allFonts) {
			if (includeFont(eachFont)) {
				if (!eachFont.getFamily().equals(currentFamily)) {
					currentFamily = eachFont.getFamily();
					faces = new LinkedList<Font>();
					fontFamilies.put(currentFamily, faces);
				}
				if (faces != null) {
					faces.add(eachFont);
				}
			}
		}
	}

	/** Override for font filtering, if necessary.
	 *
	 * @param font The font to evaluate
	 * @return true if the font should be included, false otherwise.
	 */
	protected boolean includeFont(Font font) {
		// Subclasses override this to drop fonts; the default keeps every font and logs each
		// decision at FINEST.
		boolean result = true;
		if (log.isLoggable(Level.FINEST)) {
			log.log(Level.FINEST, "Include font {0}? " + result, font);
		}
		return result;
	}

	public static void main(String[] args) {
		FontPicker fontPicker = new FontPicker();
		Font startingFont = new Font("Gill Sans", Font.PLAIN, 18);
		fontPicker.setStartingFont(startingFont);

		Font selectedFont = fontPicker.showDialog((Frame)null);
		log.info("Selected font: " + selectedFont);
	}
}
