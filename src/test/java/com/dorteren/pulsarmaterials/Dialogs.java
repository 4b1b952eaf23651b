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
	 * Presses, in order, the first enabled button with each text in a showing dialog, once it is
	 * there; the thread ends when all are pressed.
	 */
	static Thread pressWhenShown(final String... texts)
	{
		Thread presser = new Thread(() -> {
			try
			{
				for (String text : texts)
				{
					AbstractButton button = null;
					for (int i = 0; button == null && i < 400; i++)
					{
						Thread.sleep(50);
						for (Window window : Window.getWindows())
						{
							AbstractButton found = window instanceof Dialog && window.isShowing() ? find(window, AbstractButton.class, text) : null;
							if (found != null && found.isEnabled()) button = found;
						}
					}
					if (button == null) return;
					SwingUtilities.invokeAndWait(button::doClick);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		presser.setDaemon(true);
		presser.start();
		return presser;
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
