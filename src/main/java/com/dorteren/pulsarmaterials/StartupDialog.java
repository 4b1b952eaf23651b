/*
 * Shows a modal startup prompt with three mutually exclusive options and a checkbox that clears
 * Global.startupDialogEnabled when ticked. OK stores the selected option as 0, 1 or 2 in choice,
 * while cancel or closing the window leaves it at -1. Every exit path calls saveState, which
 * writes the checkbox into Global and saves it, and the caller reads getChoice after the modal
 * setVisible returns.
 */
package com.dorteren.pulsarmaterials;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class StartupDialog extends JDialog
{
	private JPanel mainPanel = new JPanel();
	private JPanel choicePanel0 = new JPanel();
	private JPanel choicePanel01 = new JPanel();
	private TitledBorder choicePanel01TitledBorder = BorderFactory.createTitledBorder("");
	private JRadioButton openExistingRadioButton = new JRadioButton();
	private JRadioButton openLastRadioButton = new JRadioButton();
	private JRadioButton createNewRadioButton = new JRadioButton();
	private JCheckBox startupDisabledCheckBox = new JCheckBox();
	private JPanel buttonsPanel0 = new JPanel();
	private JButton okButton = new JButton();
	private JButton cancelButton = new JButton();
	
	/**
	 * -1 means no option was confirmed; OK replaces it with 0 for the first radio button, 1 for
	 * the second and 2 for the third.
	 */
	private int choice = -1;
	
	public StartupDialog(Frame parent)
	{
		super(parent);
		
		setModal(true);
		
		setResizable(false);
		
		setContentPane(mainPanel);
		createMainPanel();
		getRootPane().setDefaultButton(okButton); 
		
		// With one button preselected in the group, OK always finds a selected option and sets
		// choice.
		openExistingRadioButton.setSelected(true);
		
		useLanguage();
		
		addWindowListener(
			new WindowAdapter()
			{
				// Closing with the window button still saves the checkbox; the default
				// hide-on-close then hides the dialog with choice left at -1.
				public void windowClosing(WindowEvent e){ startupDialog_windowClosing(e); };
			}
		);
		
		// pack sizes the dialog first so the centring below uses its real width and height.
		pack();
		
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((int)(screenSize.getWidth() - this.getWidth()) / 2, (int)(screenSize.getHeight() - this.getHeight()) / 2);
	}
	
	private void startupDialog_windowClosing(WindowEvent e)
	{
		saveState();
	}
	
	private void createMainPanel()
	{
		JPanel panel = mainPanel;
		
		panel.setLayout(new BorderLayout());
		
		panel.add(choicePanel0, BorderLayout.CENTER);
		panel.add(buttonsPanel0, BorderLayout.EAST);
		
		createChoicePanel0();
		createButtonsPanel0();
	}
	
	private void createChoicePanel0()
	{
		JPanel panel = choicePanel0;
		panel.setBorder(new EmptyBorder(8, 8, 8, 8));
		
		panel.setLayout(new BorderLayout());
		
		panel.add(choicePanel01, BorderLayout.CENTER);
		panel.add(startupDisabledCheckBox, BorderLayout.SOUTH);
		
		createChoicePanel01();
	}
	
	private void createChoicePanel01()
	{
		JPanel panel = choicePanel01;
		panel.setBorder(BorderFactory.createCompoundBorder(choicePanel01TitledBorder, new EmptyBorder(8, 16, 8, 16)));
		
		// Stacks the options vertically; the ButtonGroup below makes them mutually exclusive.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		panel.add(openExistingRadioButton);
		panel.add(openLastRadioButton);
		panel.add(createNewRadioButton);
		
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(openExistingRadioButton);
		buttonGroup.add(openLastRadioButton);
		buttonGroup.add(createNewRadioButton);
	}
	
	private void createButtonsPanel0()
	{
		JPanel panel = buttonsPanel0;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, new EmptyBorder(8, 8, 8, 8)));
		
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		panel.add(okButton);
		panel.add(Box.createVerticalStrut(8));
		panel.add(cancelButton);
		// Glue takes the remaining height so the buttons stay at the top.
		panel.add(Box.createGlue());
		
		createButton(okButton);
		createButton(cancelButton);
	}
	
	private void createButton(JButton button)
	{
		// Widening the maximum size lets the vertical BoxLayout stretch OK and Cancel to one
		// shared width instead of their preferred widths.
		Dimension maximumSize = button.getMaximumSize();
		maximumSize.width = Integer.MAX_VALUE;
		button.setMaximumSize(maximumSize);
		
		button.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e){ button_actionPerformed(e); };
			}
		);
	}
	
	private void button_actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		
		if (source == okButton) okButton_actionPerformed(e);
		if (source == cancelButton) cancelButton_actionPerformed(e);
	}
	
	private void okButton_actionPerformed(ActionEvent e)
	{
		if (openExistingRadioButton.isSelected()) choice = 0;
		if (openLastRadioButton.isSelected()) choice = 1;
		if (createNewRadioButton.isSelected()) choice = 2;
		
		saveState();
		
		setVisible(false);
	}
	
	private void cancelButton_actionPerformed(ActionEvent e)
	{
		saveState();
		setVisible(false);
	}
	
	private void useLanguage()
	{
		setTitle(Global.getResourceText(2200));
		
		okButton.setText(Global.getResourceText(1000));
		cancelButton.setText(Global.getResourceText(1001));
		
		startupDisabledCheckBox.setText(Global.getResourceText(2204));
		openExistingRadioButton.setText(Global.getResourceText(2201));
		openLastRadioButton.setText(Global.getResourceText(2202));
		createNewRadioButton.setText(Global.getResourceText(2203));
	}
	
	/**
	 * The first option stays preselected, so with this option disabled OK yields 0 or 2.
	 */
	public void disableOpenLastRadioButton()
	{
		openLastRadioButton.setEnabled(false);
	}
	
	public int getChoice()
	{
		return choice;
	}
	
	private void saveState()
	{
		// The checkbox states the opposite of the flag: ticked means the dialog is turned off.
		Global.startupDialogEnabled = !startupDisabledCheckBox.isSelected();
		Global.save();
	}
}
