/*
 * Shows a modal dialog that writes the application's material list to a USB device on a background
 * thread and reports progress as text. The constructor builds the UI and opens the connection.
 * Opening the window starts the worker. Its run method calls write, closes the connection, and
 * posts custom AWT events back to the dialog, so the text area and button change on the event
 * dispatch thread. Cancel and window close both set the volatile abort flag, join the worker and
 * hide the dialog. The worker stores its outcome in jobDone and error, which the caller reads
 * through isJobDone and getError.
 */
package com.dorteren.pulsarmaterials;

import ch.ntb.usb.USBException;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

class WriteDialog extends JDialog
{

	private JPanel mainPanel = new JPanel();

	private JPanel readPanel = new JPanel();
	private JScrollPane readScrollPane = new JScrollPane();
	private JTextArea readTextArea = new JTextArea();

	private JPanel buttonsPanel = new JPanel();
	private JButton cancelButton = new JButton();

	/**
	 * Created in the constructor and started once in dialog_windowOpened; a Thread cannot be
	 * restarted, so each dialog runs one write.
	 */
	private WriteThread writeThread = null;
	/**
	 * Set on the event dispatch thread and polled by the worker before each retry, so volatile
	 * makes the change visible across threads.
	 */
	private volatile boolean abort = false;
	private boolean jobDone = false;
	/**
	 * Stays 0 until the worker or a connection call records one of the codes below; run maps these
	 * codes to message resources.
	 */
	private int error = 0;

	public static final int TIMEOUT_ERROR = 1;
	public static final int WRONG_DEVICE = 2;
	public static final int WRONG_VERSION = 3;
	public static final int WRONG_MODEL = 4;
	public static final int USER_ABORT = 5;
	public static final int NOT_SUPPORTED_LANGUAGE = 6;
	public static final int NOT_SUPPORTED_MATERIAL = 7;


	/**
	 * The connection is opened here, before the window is shown, so isConnectionOpened reflects
	 * the open result as soon as construction returns.
	 */
	public WriteDialog(Frame parent)
	{
		super(parent);

		setModal(true);
		// Closing is routed through dialog_windowClosing, which waits for the worker instead of
		// letting the window go away mid-write.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		setContentPane(mainPanel);

		createMainPanel();
		// Pressing Enter triggers Cancel.
		getRootPane().setDefaultButton(cancelButton);

		useLanguage();

		setSize(320, 240);
		validate();

		// Centers the 320x240 dialog; on a 1920x1080 screen the location is ((1920-320)/2,
		// (1080-240)/2) = (800, 420).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(
			(int)(screenSize.getWidth() - getWidth()) / 2,
			(int)(screenSize.getHeight() - getHeight()) / 2);

		addWindowListener(new WindowAdapter()
		{
			public void windowOpened(WindowEvent event) { dialog_windowOpened(event); }
			public void windowClosing(WindowEvent event) { dialog_windowClosing(event); }
		});

		writeThread = new UsbDataWriter();
		writeThread.openConnection();
	}


	private void createMainPanel()
	{
		JPanel panel = mainPanel;
		panel.setLayout(new BorderLayout());
		panel.add(readPanel, BorderLayout.CENTER);
		panel.add(buttonsPanel, BorderLayout.SOUTH);
		createReadPanel();
		createButtonsPanel();
	}

	private void createReadPanel()
	{
		JPanel panel = readPanel;
		panel.setBorder(new EmptyBorder(8, 8, 8, 8));
		panel.setLayout(new BorderLayout());
		panel.add(readScrollPane, BorderLayout.CENTER);
		createReadScrollPane();
	}

	private void createReadScrollPane()
	{
		JScrollPane pane = readScrollPane;
		pane.setViewportView(readTextArea);
		createReadTextArea();
	}

	private void createReadTextArea()
	{
		JTextArea area = readTextArea;
		Font font = area.getFont();
		// Keeps the default font's family and style but fixes the size at 12 points.
		font = new Font(font.getName(), font.getStyle(), 12);
		area.setFont(font);
		area.setEditable(false);
	}

	private void createButtonsPanel()
	{
		JPanel panel = buttonsPanel;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		EmptyBorder border2 = new EmptyBorder(8, 8, 8, 8);
		// The bevel border is drawn outside an 8-pixel empty padding around the centered Cancel
		// button.
		panel.setBorder(BorderFactory.createCompoundBorder(border1, border2));
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));
		panel.add(cancelButton);
		createButton(cancelButton);
	}

	private void createButton(JButton button)
	{
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event) { button_actionPerformed(event); }
		});
	}

	private void button_actionPerformed(ActionEvent event)
	{
		Object source = event.getSource();
		if (source == cancelButton)
		cancelButton_actionPerformed(event);
	}

	/**
	 * Posting WINDOW_CLOSING makes Cancel take the same path as the title-bar close button,
	 * including abort and join.
	 */
	private void cancelButton_actionPerformed(ActionEvent event)
	{
		WindowEvent windowEvent =
			new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
		EventQueue eventQueue =
			Toolkit.getDefaultToolkit().getSystemEventQueue();
		eventQueue.postEvent(windowEvent);
	}

	private void dialog_windowOpened(WindowEvent event)
	{
		cancelButton.requestFocus();
		// The worker starts only after the window is open, so its posted text appears in a visible
		// dialog.
		writeThread.start();
	}

	private void dialog_windowClosing(WindowEvent event)
	{
		// The worker checks abort only between retries. This join blocks the event dispatch thread
		// until the current USB call returns and write exits.
		abort = true;
		try
		{
			writeThread.join();
		}
		catch (InterruptedException exception)
		{
		}
	
	// The dialog is hidden even when join is interrupted, because the exception is ignored.
	setVisible (false);
	}

	private void useLanguage()
	{
		cancelButton.setText(Global.getResourceText(1001));
		setTitle(Global.getResourceText(2300));
	}

	public boolean isConnectionOpened()
	{
		if (writeThread == null)
			return false;
		
		return writeThread.isConnectionOpened();
	}

	public boolean isJobDone()
	{ return jobDone; }

	public int getError()
	{ return error; }

	/**
	 * Events posted with the dialog as source arrive here. Append events are handled and not
	 * passed on; every other event, including the button-text event, also goes to the superclass.
	 */
	public void processEvent(AWTEvent event)
	{
		if (event instanceof CancelButtonTextChangeEvent)
			changeCancelButtonText((CancelButtonTextChangeEvent)event);
		
		if (event instanceof ReadTextAreaTextAppendEvent)
			appendTextToReadTextArea((ReadTextAreaTextAppendEvent)event);
		else
			super.processEvent(event);
	}

	private void changeCancelButtonText(CancelButtonTextChangeEvent event)
	{
		// Replaces the initial label (resource 1001) with resource 1002 once the worker has
		// finished, whatever the outcome.
		cancelButton.setText(Global.getResourceText(1002));
	}

	/**
	 * The payload is either an Integer resource id to look up or a literal String. Null and other
	 * types add nothing.
	 */
	private void appendTextToReadTextArea(ReadTextAreaTextAppendEvent event)
	{
		if (event.resource == null)
			return;

		String text = null;

		if (event.resource instanceof Integer)
			text = Global.getResourceText(((Integer)event.resource).intValue());

		if (event.resource instanceof String)
			text = (String)event.resource;

		if (text != null)
			readTextArea.append(text);
	}


	private class CancelButtonTextChangeEvent extends AWTEvent
	{

		/**
		 * Ids above RESERVED_ID_MAX avoid AWT's own event ids; the offsets 10 and 20 keep the two
		 * custom events apart.
		 */
		public static final int CANCEL_BUTTON_TEXT_CHANGE_EVENT = AWTEvent.RESERVED_ID_MAX + 10;


		public CancelButtonTextChangeEvent(Object source)
		{
			super(source, CANCEL_BUTTON_TEXT_CHANGE_EVENT);
		}
	}


	private class ReadTextAreaTextAppendEvent extends AWTEvent
	{

		public static final int READ_TEXT_AREA_TEXT_APPEND_EVENT =
			AWTEvent.RESERVED_ID_MAX + 20;

		public Object resource = null;

		public ReadTextAreaTextAppendEvent(Object source, Object resource)
		{
			super(source, READ_TEXT_AREA_TEXT_APPEND_EVENT);
			this.resource = resource;
		}
	}


	/**
	 * Lets the inner thread classes pass the dialog as event source, since this inside them is the
	 * thread.
	 */
	private JDialog getDialog()
	{ return this; }


	/**
	 * Talks to the device through the Usb handle calls. It accepts only device 2, version 310 and
	 * a fixed model list, and chooses among the length and write calls by model.
	 */
	private class UsbWriteThread extends WriteThread
	{

		private UsbDriverCaller.Handle handle = null;


		public boolean isConnectionOpened()
		{
			if (handle == null)
				return false;
			else
				return handle.isValid();
		}

		public void openConnection()
		{
			if (isConnectionOpened() == false)
				handle = Usb.open(null);
		}

		public void closeConnection()
		{
			if (isConnectionOpened())
				Usb.close(handle);
		}


		protected boolean write()
		{
			if (isConnectionOpened() == false)
				return false;

			appendTextToReadTextArea(2302);
			// A failed recover returns false without setting an error code.
			if (Usb.recover(handle) == false)
				return false;

			int[] productSpecification = Usb.getProductSpecification(handle);
			if (productSpecification == null)
				return false;

			int deviceId = productSpecification[0];
			int version = productSpecification[1];
			int model = productSpecification[2];

			if (deviceId != 2)
			{
				error = WRONG_DEVICE;
				return false;
			}

			if (version != 310)
			{
				error = WRONG_VERSION;
				return false;
			}

			if (version == 310 &&
				model != 1 && 
				model != 2 && 
				model != 3 && 
				model != 4 && 
				model != 5 && 
				model != 7 && 
				model != 8 && 
				model != 16)
			{
				error = WRONG_MODEL;
				return false;
			}

			appendTextToReadTextArea(2303);
			appendTextToReadTextArea("\n");

			// Stays -1 when the UI language is neither Russian nor English; the value is passed to
			// the device unchanged.
			int language = -1;

			if (Global.data.language.name.equalsIgnoreCase("russian") == true)
				language = 0;

			if (Global.data.language.name.equalsIgnoreCase("english") == true)
				language = 1;

			boolean fine = false;
			int materialStringLength = 0;

			// Up to 10 immediate attempts with no delay; a negative length counts as a failed
			// read.
			for (int i = 0; i < 10; i += 1)
			{

				if (abort)
				{
					error = USER_ABORT;
					return false;
				}

				int length;
				switch (model)
				{
				case 1:
					length = Usb.getMaterialLength(handle);
					break;

				default:
					length = Usb.getDbsMaterialLength(handle);
				}

				if (length >= 0)
				{
					fine = true;
					materialStringLength = length;
					break;
				}
			}

			if ( ! fine )
			{
				error = TIMEOUT_ERROR;
				return false;
			}

			// Models 1 and 2 pause 100 ms before each material; the other models write back to
			// back.
			for (int k = 0; k < Data.MATERIALS_COUNT; k += 1)
			{

				switch (model)
				{
				case 1:
				case 2:
					sleep(100);
					break;
				}

				fine = false;

				String materialName = Global.data.materialList.getItem(k).name;
				appendTextToReadTextArea(2304);
				appendTextToReadTextArea((k + 1) + "... ");

				for (int i = 0; i < 10; i += 1)
				{

					if (abort)
					{
						error = USER_ABORT;
						return false;
					}

					// Model 1 uses setMaterial, model 2 setDbsMaterial, and every other accepted
					// model setDbsMaterialWithDfc.
					switch (model)
					{
					case 1:
						fine = Usb.setMaterial(
								handle, materialName, materialStringLength, language, k);
						break;

					case 2:
						fine = Usb.setDbsMaterial(
								handle, materialName, materialStringLength, language, k);
						break;

					default:
						fine = Usb.setDbsMaterialWithDfc(
								handle, materialName, materialStringLength, language, k);
					}

					if (fine)
						break;
				}

				// One material failing all 10 attempts stops the whole write, leaving earlier
				// materials written.
				if ( ! fine )
				{
					error = TIMEOUT_ERROR;
					return false;
				}

				appendTextToReadTextArea(2303);
				appendTextToReadTextArea("\n");
			}

			return true;
		}
	}

	/**
	 * The implementation the constructor uses; it works through the shared USBHandler instance and
	 * accepts more device and version combinations.
	 */
	private class UsbDataWriter extends WriteThread
	{
		USBHandler m_usbHandler = USBHandler.getInstance();
		private String m_strErrorMessage;

		public boolean isConnectionOpened()
		{
			return m_usbHandler.isOpened();
		}

		/**
		 * On failure it records WRONG_DEVICE and keeps the stack trace as text. The connection
		 * stays closed, so run skips write and reports that error.
		 */
		public void openConnection()
		{
			if (isConnectionOpened())
			{
				return;
			}
			
			try
			{
				m_usbHandler.open();
			}
			catch (Exception exception)
			{
				error = WRONG_DEVICE;

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				exception.printStackTrace(pw);
				m_strErrorMessage = sw.toString();

				exception.printStackTrace();
			}
		}

		/**
		 * A close failure overwrites error with WRONG_DEVICE. Run has already copied write's
		 * result into jobDone, so the outcome it reports is unchanged.
		 */
		public void closeConnection()
		{
			try
			{
				if ( isConnectionOpened() )
				{
					m_usbHandler.close();
				}
			}
			catch (USBException exception)
			{
				error = WRONG_DEVICE;

				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				exception.printStackTrace(pw);
				m_strErrorMessage = sw.toString();

				exception.printStackTrace();
			}
		}


		public boolean write()
		{
			if (isConnectionOpened() == false)
			{
				return false;
			}

			appendTextToReadTextArea(2302);

			int[] productSpecification =
					m_usbHandler.getProductSpecification();

			if (productSpecification == null)
			{
				return false;
			}

			int deviceId = productSpecification[0];
			int version = productSpecification[1];
			int model = productSpecification[2];

			// Device 49 needs version 304 with model 1 or 2. Device 2 allows versions 288, 304,
			// 305, 309 and 310, each with its own model list. For example, device 2, version 310,
			// model 1 ends in WRONG_MODEL.
			switch (deviceId)
			{
				case 49:
				{
					if (version != 304)
					{
						error = WRONG_VERSION;
						return false;
					}

					if (model != 1 && model != 2)
					{
						error = WRONG_MODEL;
						return false;
					}

					break;
				}

				case 2:
				{
					if (version != 288 &&
							version != 304 &&
							version != 305 &&
							version != 309 &&
							version != 310)
					{
						error = WRONG_VERSION;
						return false;
					}

					if (version == 288 &&
							model != 1 &&
							model != 5)
					{
						error = WRONG_MODEL;
						return false;
					}

					// For versions 304, 305 and 309 the allowed models are 1, 2, 3, 4, 5, 7 and
					// 16. Version 288 only passed the check above if its model was 1 or 5.
					if ((version == 304 ||
							version == 305 ||
							version == 309)
							&&
							model != 1 &&
							model != 2 &&
							model != 3 &&
							model != 4 &&
							model != 5 &&
							model != 7 &&
							model != 16)
					{
						error = WRONG_MODEL;
						return false;
					}

					// same list as above, but model 1 is not accepted
					if ((version == 310)
							&&
							model != 2 &&
							model != 3 &&
							model != 4 &&
							model != 5 &&
							model != 7 &&
							model != 16)
					{
						error = WRONG_MODEL;
						return false;
					}

					break;
				}
				default:
				{
					error = WRONG_DEVICE;
					return false;
				}

			}

			appendTextToReadTextArea(2303);
			appendTextToReadTextArea("\n");

			int language = -1;

			if (Global.data.language.name.equalsIgnoreCase("russian") == true)
			{
				language = 0;
			}

			if (Global.data.language.name.equalsIgnoreCase("english") == true)
			{
				language = 1;
			}

			boolean fine = false;
			int materialStringLength = 0;

			// Up to 10 back-to-back attempts to read the material string length; a negative value
			// means the read failed.
			for (int i = 0; i < 10; i += 1)
			{
				if (abort)
				{
					error = USER_ABORT;
					return false;
				}

				int length = m_usbHandler.getMaterialLength();

				if (length >= 0)
				{
					fine = true;
					materialStringLength = length;
					break;
				}
			}

			if (!fine)
			{
				error = TIMEOUT_ERROR;
				return false;
			}

			// Writes Data.MATERIALS_COUNT entries by index from Global.data.materialList. Each
			// entry gets up to 10 tries and the same length and language.
			for (int k = 0; k < Data.MATERIALS_COUNT; k += 1)
			{
				fine = false;

				String materialName = Global.data.materialList.getItem(k).name;
				appendTextToReadTextArea(2304);
				appendTextToReadTextArea((k + 1) + "... ");

				for (int i = 0; i < 10; i += 1)
				{
					if (abort)
					{
						error = USER_ABORT;
						return false;
					}

					if (m_usbHandler.setDbsMaterialWithDfc(
							materialName, materialStringLength, language, k))
					{
						fine = true;
						break;
					}
				}

				if (!fine)
				{
					error = TIMEOUT_ERROR;
					return false;
				}

				appendTextToReadTextArea(2303);
				appendTextToReadTextArea("\n");
			}

			return true;
		}
	}

	/**
	 * Base worker whose defaults report no connection and a failed write. Subclasses override the
	 * connection calls and write.
	 */
	private class WriteThread extends Thread
	{
		public boolean isConnectionOpened()
		{ return false; }

		public void openConnection()
		{
		}

		public void closeConnection()
		{
		}

		protected boolean write()
		{ return false; }


		/**
		 * If the connection is closed, jobDone stays false and only the error recorded so far is
		 * reported; for a failed open in UsbDataWriter that is WRONG_DEVICE.
		 */
		public void run()
		{
			if (isConnectionOpened())
			{
				jobDone = write();
				closeConnection();
			}


			EventQueue eventQueue =
					Toolkit.getDefaultToolkit().getSystemEventQueue();

			CancelButtonTextChangeEvent cancelEvent =
					new CancelButtonTextChangeEvent(getDialog());
			eventQueue.postEvent(cancelEvent);


			// Success posts message 2305 and returns, skipping the error details and message 2308.
			if (jobDone)
			{
				appendTextToReadTextArea(2305);
				appendTextToReadTextArea("\n");
				return;
			}
			else
			{
				appendTextToReadTextArea(2306);
				appendTextToReadTextArea("\n");
			}


			switch (error)
			{
				case TIMEOUT_ERROR:
				{
					appendTextToReadTextArea(2309);
					appendTextToReadTextArea(2310);
					appendTextToReadTextArea("\n");
					break;
				}

				case WRONG_DEVICE:
				case WRONG_VERSION:
				{
					appendTextToReadTextArea(2309);
					appendTextToReadTextArea(2311);
					appendTextToReadTextArea("\n");
					break;
				}

				case WRONG_MODEL:
				{
					appendTextToReadTextArea(2309);
					appendTextToReadTextArea(2313);
					appendTextToReadTextArea("\n");
					break;
				}

				case NOT_SUPPORTED_LANGUAGE:
				{
					appendTextToReadTextArea(2309);
					appendTextToReadTextArea(2307);
					appendTextToReadTextArea("\n");
					break;
				}

				case NOT_SUPPORTED_MATERIAL:
				{
					appendTextToReadTextArea(2309);
					appendTextToReadTextArea(2312);
					appendTextToReadTextArea("\n");
					break;
				}

				default:
				{
					break;
				}

			}

			appendTextToReadTextArea(2308);
			appendTextToReadTextArea("\n");
		}


		/**
		 * Any interruption ends the pause early and is ignored.
		 */
		protected void sleep(int mls)
		{
			try
			{
				Thread.sleep(mls);
			}
			catch (InterruptedException exception)
			{
			}
		}


		/**
		 * Posting to the system event queue, rather than touching the text area directly, keeps
		 * Swing updates on the event dispatch thread.
		 */
		protected void appendTextToReadTextArea(int resource)
		{
			ReadTextAreaTextAppendEvent appendEvent =
					new ReadTextAreaTextAppendEvent(getDialog(), Integer.valueOf(resource));
			EventQueue eventQueue =
					Toolkit.getDefaultToolkit().getSystemEventQueue();
			eventQueue.postEvent(appendEvent);
		}

		protected void appendTextToReadTextArea(String resource)
		{
			ReadTextAreaTextAppendEvent appendEvent =
					new ReadTextAreaTextAppendEvent(getDialog(), resource);
			EventQueue eventQueue =
					Toolkit.getDefaultToolkit().getSystemEventQueue();
			eventQueue.postEvent(appendEvent);
		}
	}

}
