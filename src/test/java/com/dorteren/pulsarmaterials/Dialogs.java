package com.dorteren.pulsarmaterials;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Shows a modal dialog as the program does and presses its buttons the way a user would.
 */
class Dialogs
{
	/**
	 * Presses the first enabled button with the text in the first showing dialog, once it is there.
	 */
	static void pressWhenShown(final String text)
	{
		Thread presser = new Thread(() -> {
			for (int i = 0; i < 400; i++)
			{
				for (Window window : Window.getWindows())
				{
					AbstractButton button = window instanceof Dialog && window.isShowing() ? find(window, AbstractButton.class, text) : null;
					if (button != null && button.isEnabled())
					{
						SwingUtilities.invokeLater(button::doClick);
						return;
					}
				}
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		presser.setDaemon(true);
		presser.start();
	}
	
	/**
	 * Shows a read or write dialog until the work ends and its Close button is pressed; returns the
	 * log.
	 */
	static String showUntilDone(JDialog dialog) throws Exception
	{
		pressWhenShown(Global.getResourceText(1002));
		dialog.setVisible(true);
		// The worker has ended; this lets the event thread append the last lines it posted.
		SwingUtilities.invokeAndWait(() -> {});
		String log = find(dialog, JTextComponent.class, null).getText();
		dialog.dispose();
		return log;
	}
	
	static <T extends Component> T find(Container container, Class<T> type, String text)
	{
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton)component).getText()))) return type.cast(component);
			T found = component instanceof Container ? find((Container)component, type, text) : null;
			if (found != null) return found;
		}
		return null;
	}
}
