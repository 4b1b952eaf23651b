/*
 * Builds the program's main window and routes its events to Global and the dialogs. main loads the
 * saved settings, then on the event thread builds the frame, shows it and calls start. The text
 * fields and the language box only mirror Global.data: showData copies the list into them and
 * takeData copies the names back. Code that replaces Global.data therefore calls showData, and
 * code that hands the names on calls takeData first. useLanguage sets every visible text through
 * Global.getResourceText, which follows the language held in Global.data.
 */
package com.dorteren.pulsarmaterials;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The main window: the five names of Global.data.materialList in fields the user edits, the
 * list's language, and buttons that make, open and save lists and read and write them on the
 * device. The fields are copied to the list before Read, Write and Save.
 */
class MainFrame extends JFrame implements Changeable
{
	private JPanel mainPanel = new JPanel();
	private JPanel materialsPanel = new JPanel();
	/**
	 * Index i of the labels and fields belongs to item i of the list; both arrays are filled in
	 * createMaterialsPanel.
	 */
	private JLabel[] materialLabels = new JLabel[Data.MATERIALS_COUNT];
	private JTextField[] materialTextFields = new JTextField[Data.MATERIALS_COUNT];
	private JLabel languageLabel = new JLabel();
	/**
	 * The items are the raw names of Data.LANGUAGES; the renderer shows a text for each instead.
	 */
	private JComboBox languageComboBox = new JComboBox(Data.LANGUAGES);
	private JPanel buttonsPanel = new JPanel();
	private JButton newButton = new JButton();
	private JButton openButton = new JButton();
	private JButton saveButton = new JButton();
	private JButton readButton = new JButton();
	private JButton writeButton = new JButton();
	/**
	 * One chooser serves both Open and Save, so it keeps its current folder between uses.
	 */
	private JFileChooser fileChooser = new JFileChooser();
	
	public MainFrame()
	{
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		setContentPane(mainPanel);
		// useLanguage must come after this, because it writes to the labels and buttons created
		// here.
		createMainPanel();
		useLanguage();
		showData();
		
		// pack sizes the frame first, so the centring below works from its real width and height.
		pack();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres the frame on the screen: with a 1920-pixel screen and a 600-pixel frame, x is
		// (1920 - 600) / 2 = 660.
		setLocation((int)(screenSize.getWidth() - this.getWidth()) / 2, (int)(screenSize.getHeight() - this.getHeight()) / 2);
	}
	
	public static void main(String[] args)
	{
		// Settings are read before the frame exists, so start sees startupDialogEnabled and
		// lastFile as they were saved.
		Global.load();
		
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					MainFrame frame = new MainFrame();
					frame.setVisible(true);
					// start runs after setVisible, so the startup dialog comes up over a frame
					// already on screen.
					frame.start();
				}
			}
		);
	}
	
	/**
	 * Shows StartupDialog when it is enabled and acts on its choice: 0 opens a chosen file, 1 the
	 * last file; 2 and -1 keep the new list.
	 */
	void start()
	{
		if (!Global.startupDialogEnabled) return;
		
		StartupDialog dialog = new StartupDialog(this);
		// Without a last file there is nothing to reopen, so that choice is turned off.
		if (Global.lastFile.length() == 0) dialog.disableOpenLastRadioButton();
		// setVisible returns only once the dialog is closed; getChoice is still read after
		// dispose.
		dialog.setVisible(true);
		dialog.dispose();
		
		// null can be passed because openButton_actionPerformed never reads its event.
		if (dialog.getChoice() == 0) openButton_actionPerformed(null);
		if (dialog.getChoice() == 1) openFile(new File(Global.lastFile));
	}
	
	private void createMainPanel()
	{
		JPanel panel = mainPanel;
		
		panel.setLayout(new BorderLayout());
		
		panel.add(materialsPanel, BorderLayout.CENTER);
		panel.add(buttonsPanel, BorderLayout.EAST);
		
		createMaterialsPanel();
		createButtonsPanel();
	}
	
	private void createMaterialsPanel()
	{
		JPanel panel = materialsPanel;
		panel.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		// Two columns, as many rows as needed: each label is followed by its field, so the fields
		// sit at positions 1, 3, 5, 7 and 9 and the language row comes last.
		panel.setLayout(new GridLayout(0, 2, 8, 8));
		
		for (int i = 0; i < Data.MATERIALS_COUNT; i++)
		{
			materialLabels[i] = new JLabel();
			materialTextFields[i] = new JTextField(18);
			panel.add(materialLabels[i]);
			panel.add(materialTextFields[i]);
		}
		
		panel.add(languageLabel);
		panel.add(languageComboBox);
		
		createLanguageComboBox();
	}
	
	private void createLanguageComboBox()
	{
		languageComboBox.setRenderer(
			new DefaultListCellRenderer()
			{
				public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					// Shows the text with id 2008 plus the language's index in LANGUAGES, so
					// russian at index 1 shows text 2009; the text is fetched at every paint, so a
					// repaint shows the current language.
					String text = Global.getResourceText(2008 + Arrays.asList(Data.LANGUAGES).indexOf(value));
					return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
				}
			}
		);
		
		languageComboBox.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e){ languageComboBox_actionPerformed(e); };
			}
		);
	}
	
	private void createButtonsPanel()
	{
		JPanel panel = buttonsPanel;
		BzBorder border1 = new BzBorder();
		// Type 2 is the lowered bevel, dark at top and left; the empty border inside it keeps 8
		// pixels between the line and the buttons.
		border1.setOuterBevelType(2);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, new EmptyBorder(8, 8, 8, 8)));
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// This order is the top-to-bottom order of the buttons.
		JButton[] buttons = { newButton, openButton, saveButton, readButton, writeButton };
		for (int i = 0; i < buttons.length; i++)
		{
			// The 8-pixel gap goes between buttons, never above the first.
			if (i > 0) panel.add(Box.createVerticalStrut(8));
			panel.add(buttons[i]);
			createButton(buttons[i]);
		}
		// Glue takes the spare height, so the buttons stay packed at the top.
		panel.add(Box.createGlue());
	}
	
	private void createButton(JButton button)
	{
		Dimension maximumSize = button.getMaximumSize();
		// With no width limit, BoxLayout stretches each button to the panel's width while its
		// height stays its own.
		maximumSize.width = Integer.MAX_VALUE;
		button.setMaximumSize(maximumSize);
		
		button.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e){ button_actionPerformed(e); };
			}
		);
	}
	
	/**
	 * One listener serves all five buttons; the event's source picks the action.
	 */
	private void button_actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		
		if (source == newButton) newButton_actionPerformed(e);
		if (source == openButton) openButton_actionPerformed(e);
		if (source == saveButton) saveButton_actionPerformed(e);
		if (source == readButton) readButton_actionPerformed(e);
		if (source == writeButton) writeButton_actionPerformed(e);
	}
	
	private void newButton_actionPerformed(ActionEvent e)
	{
		// A new Data is english with empty names; showData puts it in the fields and selects
		// english in the box.
		Global.data = new Data();
		showData();
	}
	
	private void openButton_actionPerformed(ActionEvent e)
	{
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) openFile(fileChooser.getSelectedFile());
	}
	
	private void saveButton_actionPerformed(ActionEvent e)
	{
		if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) saveFile(fileChooser.getSelectedFile());
	}
	
	private void readButton_actionPerformed(ActionEvent e)
	{
		// Copies the fields first, so Global.data holds the names on screen while the dialog runs.
		takeData();
		
		ReadDialog dialog = new ReadDialog(this);
		// The frame is told after each material so that its fields can be refreshed.
		dialog.setOnChange(this);
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	private void writeButton_actionPerformed(ActionEvent e)
	{
		takeData();
		
		WriteDialog dialog = new WriteDialog(this);
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	private void languageComboBox_actionPerformed(ActionEvent e)
	{
		// The box holds the raw names of LANGUAGES, so the selection is stored as the language
		// directly; useLanguage then reloads every text.
		Global.data.language.name = (String)languageComboBox.getSelectedItem();
		useLanguage();
	}
	
	/**
	 * A file that can't be read leaves the list as it was.
	 */
	void openFile(File file)
	{
		// Data.load sets names one by one and throws at the first missing one, so loading goes
		// into a new Data that only replaces Global.data on success.
		Data data = new Data();
		
		try
		{
			data.load(file);
		}
		catch (IOException ex)
		{
			showFileError(2010, file);
			return;
		}
		
		Global.data = data;
		// Only a file that loaded becomes the last file.
		rememberFile(file);
		showData();
	}
	
	void saveFile(File file)
	{
		// The fields are copied first, so the file gets the names the user sees.
		takeData();
		
		try
		{
			Global.data.save(file);
		}
		catch (IOException ex)
		{
			showFileError(2011, file);
			return;
		}
		
		rememberFile(file);
	}
	
	private void rememberFile(File file)
	{
		Global.lastFile = file.getPath();
		// Stored in the preferences at once, so the startup dialog can offer this file at the next
		// start.
		Global.save();
	}
	
	private void showFileError(int id, File file)
	{
		// The message is the text with the given id followed by the path, under the frame's title.
		JOptionPane.showMessageDialog(this, Global.getResourceText(id) + file.getPath(), getTitle(), JOptionPane.ERROR_MESSAGE);
	}
	
	private void takeData()
	{
		// An empty field stores an empty name; the list always keeps its MATERIALS_COUNT items.
		for (int i = 0; i < Data.MATERIALS_COUNT; i++) Global.data.materialList.getItem(i).name = materialTextFields[i].getText();
	}
	
	private void showData()
	{
		for (int i = 0; i < Data.MATERIALS_COUNT; i++) materialTextFields[i].setText(Global.data.materialList.getItem(i).name);
		languageComboBox.setSelectedItem(Global.data.language.name);
	}
	
	/**
	 * ReadDialog calls this on its worker thread after each material.
	 */
	public void changed()
	{
		// changed is called off the event thread, so the refresh of the fields is posted to the
		// event thread.
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run(){ showData(); };
			}
		);
	}
	
	private void useLanguage()
	{
		setTitle(Global.getResourceText(2000));
		
		// Each label is text 2007 followed by a number counted from 1, so item 0 carries a 1.
		for (int i = 0; i < Data.MATERIALS_COUNT; i++) materialLabels[i].setText(Global.getResourceText(2007) + (i + 1));
		languageLabel.setText(Global.getResourceText(2006));
		// The items have not changed; the repaint makes the renderer fetch their texts in the new
		// language.
		languageComboBox.repaint();
		
		newButton.setText(Global.getResourceText(2001));
		openButton.setText(Global.getResourceText(2002));
		saveButton.setText(Global.getResourceText(2003));
		readButton.setText(Global.getResourceText(2004));
		writeButton.setText(Global.getResourceText(2005));
	}
}
