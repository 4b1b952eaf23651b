/*
 * Shows a modal progress dialog that reads material names from a USB device on a background thread
 * and writes them into the shared material list. The constructor opens the connection,
 * windowOpened starts the reader thread, and the thread reports progress by posting custom AWT
 * events that processEvent handles on the event-dispatch thread, appending localized text to the
 * log area. Closing by window or cancel button sets the volatile abort flag and joins the thread
 * before hiding, so isJobDone and getError are settled once setVisible returns.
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

class ReadDialog extends JDialog
{
	private static final long serialVersionUID = -527854993615555805L; 
	
	private JPanel mainPanel = new JPanel();
	private JPanel readPanel = new JPanel();
	private JScrollPane readScrollPane = new JScrollPane();
	private JTextArea readTextArea = new JTextArea();
	private JPanel buttonsPanel = new JPanel();
	private JButton cancelButton = new JButton();
	
	/**
	 * Created in the constructor as a UsbDataReader; its connection is opened there, but the
	 * thread only starts when the window opens.
	 */
	private ReadThread readThread = null;
	
	/**
	 * Written on the event-dispatch thread when closing and polled by the reader thread between
	 * device requests, hence volatile; a request already in progress is not interrupted.
	 */
	private volatile boolean abort = false;
	/**
	 * Set by the reader thread; callers read it through isJobDone after the modal dialog has
	 * closed, when the join in dialog_windowClosing has made the write visible.
	 */
	private boolean jobDone = false;
	/**
	 * One of the error constants below, or 0 when no error was recorded; run picks the extra
	 * failure line from it.
	 */
	private int error = 0; 
	
	private Changeable onChange = null;
	
	public static final int AREA_FONT_SIZE = 12;
	
	/**
	 * Error codes stored in error; run adds a specific explanation line for each of them except
	 * USER_ABORT.
	 */
	public static final int TIMEOUT_ERROR        = 1; 
	public static final int WRONG_DEVICE         = 2; 
	public static final int WRONG_VERSION        = 3;
	public static final int WRONG_MODEL          = 4;
	public static final int USER_ABORT           = 5;
	public static final int NOT_SUPPORTED_LANGUAGE = 6;
	public static final int NOT_SUPPORTED_MATERIAL = 7;
	
	public ReadDialog(Frame parent) 
	{
		super(parent);
		
		setModal(true);
		
		// Closing goes only through dialog_windowClosing, which must wait for the reader thread
		// and then hide the window itself.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		setContentPane(mainPanel);
		createMainPanel();
		getRootPane().setDefaultButton(cancelButton); 
		useLanguage();
		setSize(320, 240);
		validate();
		
		// Centres the dialog: on a 1920x1080 screen the 320x240 dialog lands at (800, 420).
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((int)(screenSize.getWidth() - this.getWidth()) / 2, (int)(screenSize.getHeight() - this.getHeight()) / 2);
		
		addWindowListener(
			new WindowAdapter()
			{
				public void windowOpened(WindowEvent e) { dialog_windowOpened(e); };
				public void windowClosing(WindowEvent e){ dialog_windowClosing(e); };
			}
		);
		
		// Opening happens before the dialog is shown, so a caller can check isConnectionOpened
		// first; a failed open leaves error set to WRONG_DEVICE.
		readThread = new UsbDataReader();
		readThread.openConnection();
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
		// Keeps the current font's family and style and changes only the size.
		font = new Font(font.getName(), font.getStyle(), AREA_FONT_SIZE);
		area.setFont(font);
		area.setEditable(false);
	}
	
	private void createButtonsPanel()
	{
		JPanel panel = buttonsPanel;
		BzBorder border1 = new BzBorder();
		border1.setOuterBevelType(2);
		panel.setBorder(BorderFactory.createCompoundBorder(border1, new EmptyBorder(8, 8, 8, 8)));
		panel.setLayout(new FlowLayout(FlowLayout.CENTER));
		panel.add(cancelButton);
		createButton(cancelButton);
	}
	
	private void createButton(JButton button)
	{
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
		if (source == cancelButton) cancelButton_actionPerformed(e);
	}
	
	/**
	 * Posts a WINDOW_CLOSING event instead of hiding directly, so cancel takes the same
	 * abort-and-join path as the window's close box.
	 */
	private void cancelButton_actionPerformed(ActionEvent e)
	{
		WindowEvent windowEvent = new WindowEvent(ReadDialog.this, WindowEvent.WINDOW_CLOSING);
		EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
		eventQueue.postEvent(windowEvent);
	}
	
	/**
	 * Starting the thread here rather than in the constructor makes the read begin only once the
	 * dialog is on screen.
	 */
	private void dialog_windowOpened(WindowEvent e)
	{
		cancelButton.requestFocus();
		readThread.start();
	}
	
	/**
	 * Runs on the event-dispatch thread and blocks it until the reader finishes; the reader's
	 * progress events cannot hold it up because postEvent only queues them and does not wait.
	 */
	private void dialog_windowClosing(WindowEvent e)
	{
		abort = true;
		
		try
		{
			readThread.join();
		}
		catch (InterruptedException ex)
		{
			// containue execution immediately ...
		}

		setVisible(false);
	}

	private void useLanguage()
	{
		cancelButton.setText(Global.getResourceText(1001));
		setTitle(Global.getResourceText(2301));
	}
	
	/**
	 * Delegates to the reader, so it reports whether the open attempted in the constructor
	 * succeeded.
	 */
	public boolean isConnectionOpened()
	{
		return readThread.isConnectionOpened();
	}
	
	public boolean isJobDone()
	{
		return jobDone;
	}
	
	public int getError()
	{
		return error;
	}
	
	/**
	 * Custom events posted by the reader thread arrive here on the event-dispatch thread, where
	 * touching Swing components is allowed; every event that is not an append event, including the
	 * cancel-button one after its handler runs, continues to super.processEvent.
	 */
	public void processEvent(AWTEvent e)
	{
		if (e instanceof CancelButtonTextChangeEvent) changeCancelButtonText((CancelButtonTextChangeEvent)e);
		if (e instanceof ReadTextAreaTextAppendEvent) appendTextToReadTextArea((ReadTextAreaTextAppendEvent)e);
		else super.processEvent(e);
	}
	
	private void changeCancelButtonText(CancelButtonTextChangeEvent e)
	{
		cancelButton.setText(Global.getResourceText(1002));
	}
	
	/**
	 * Integer resources are looked up as localized text and String resources are appended as they
	 * are; null or any other type adds nothing.
	 */
	private void appendTextToReadTextArea(ReadTextAreaTextAppendEvent e)
	{
		if (e.resource == null) return;
		
		String text = null;
		
		if (e.resource instanceof Integer) text = Global.getResourceText(((Integer)e.resource).intValue());
		if (e.resource instanceof String ) text = (String)e.resource;
		
		if (text != null) readTextArea.append(text);
	}
	
	/**
	 * Called from the reader thread after each stored name, so the listener runs off the
	 * event-dispatch thread; does nothing when no listener was set.
	 */
	private void changed()
	{
		if (onChange != null) onChange.changed();
	}
	
	public void setOnChange(Changeable onChange)
	{
		this.onChange = onChange;
	}
	
	private class CancelButtonTextChangeEvent extends AWTEvent
	{
		/**
		 * Ids above AWTEvent.RESERVED_ID_MAX keep these custom events from colliding with AWT's
		 * own event ids.
		 */
		public static final int CANCEL_BUTTON_TEXT_CHANGE_EVENT = AWTEvent.RESERVED_ID_MAX + 10;
		
		public CancelButtonTextChangeEvent(Object source)
		{
			super(source, CANCEL_BUTTON_TEXT_CHANGE_EVENT);
		}
	}
	
	private class ReadTextAreaTextAppendEvent extends AWTEvent
	{
		public static final int READ_TEXT_AREA_TEXT_APPEND_EVENT = AWTEvent.RESERVED_ID_MAX + 20;
		
		/**
		 * Either an Integer resource id or a literal String; appendTextToReadTextArea handles
		 * both.
		 */
		public Object resource = null;
		
		public ReadTextAreaTextAppendEvent(Object source, Object resource)
		{
			super(source, READ_TEXT_AREA_TEXT_APPEND_EVENT);
			this.resource = resource;
		}
	}
	
	/**
	 * Gives the inner thread classes the outer dialog as event source, so posted events are
	 * dispatched to this dialog.
	 */
	private JDialog getDialog()
	{
		return this;
	}
	
	/**
	 * Base reader whose stubs report no connection and a failed read; subclasses supply the device
	 * protocol while run supplies the common sequence and the result messages.
	 */
	private class ReadThread extends Thread
	{
		public boolean isConnectionOpened()
		{
			return false;
		}
		
		public void openConnection()
		{
		}
		
		public void closeConnection()
		{
		}
		
		protected boolean read()
		{
			return false;
		}
		
		/**
		 * Reads only when the connection is open, then closes it; if it never opened, jobDone
		 * stays false and the switch below reports whatever openConnection recorded, such as
		 * WRONG_DEVICE after an exception.
		 */
		public void run()
		{
			if (isConnectionOpened())
			{
				jobDone = read();
				closeConnection();
			}

			// The button text changes once the work ends, whatever the outcome.
			EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			CancelButtonTextChangeEvent cancelButtonTextChangeEvent = new CancelButtonTextChangeEvent(getDialog());
			eventQueue.postEvent(cancelButtonTextChangeEvent);

			if (jobDone)
			{
				appendTextToReadTextArea(2315);
				appendTextToReadTextArea("\n");
			}
			else
			{
				appendTextToReadTextArea(2306);
				appendTextToReadTextArea("\n");
				
				// Error 0 and USER_ABORT match no case, so only the general failure lines appear.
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
					
					case NOT_SUPPORTED_MATERIAL:
					{
						appendTextToReadTextArea(2309);
						appendTextToReadTextArea(2312);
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
				}
				
				appendTextToReadTextArea(2316);
				appendTextToReadTextArea("\n");
			}
		}
		
		/**
		 * Swallows interruption so callers simply continue after a shortened pause.
		 */
		protected void sleep(int mls)
		{
			try
			{
				Thread.sleep(mls);
			}
			catch (InterruptedException e)
			{
				// containue execution immediately ...
			}
		}
		
		/**
		 * Called from the reader thread; the text is never appended directly but queued as an
		 * event for the event-dispatch thread.
		 */
		protected void appendTextToReadTextArea(int resource)
		{
			ReadTextAreaTextAppendEvent readTextAreaTextAppendEvent = new ReadTextAreaTextAppendEvent(getDialog(), Integer.valueOf(resource));
			EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			eventQueue.postEvent(readTextAreaTextAppendEvent);
		}
		
		protected void appendTextToReadTextArea(String resource)
		{
			ReadTextAreaTextAppendEvent readTextAreaTextAppendEvent = new ReadTextAreaTextAppendEvent(getDialog(), resource);
			EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			eventQueue.postEvent(readTextAreaTextAppendEvent);
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------------	
	
	private class UsbReadThread extends ReadThread
	{
		/**
		 * Device handle; null and invalid both count as not connected.
		 */
		private UsbDriverCaller.Handle handle = null;
		
		public boolean isConnectionOpened()
		{
			if (handle == null) return false;
			return handle.isValid();
		}
		
		public void openConnection()
		{
			if (!isConnectionOpened())
			{
				handle = Usb.open(null);
			}
		}
		
		public void closeConnection()
		{
			if (isConnectionOpened())
			{
				Usb.close(handle);
			}
		}
		
		/**
		 * Recovers the device, checks its id, version and model, then fetches every material name
		 * with up to ten attempts each, storing each result in the global list as it goes.
		 */
		protected boolean read()
		{
			if (!isConnectionOpened()) return false;

			appendTextToReadTextArea(2302);
			boolean recover = Usb.recover(handle);
			if (!recover) return false;

			int productSpecification[] = Usb.getProductSpecification(handle);
			if (productSpecification == null) return false;
			
			int id       = productSpecification[0];
			int version  = productSpecification[1];
			int model    = productSpecification[2];
			
			// Checks stop at the first mismatch, so an id other than 2 reports WRONG_DEVICE even
			// if the version is also wrong.
			if (id != 2)
			{
				error = WRONG_DEVICE;
				return false;
			}

			if (version != 310)
			{
				error = WRONG_VERSION;
				return false;
			}
			
			if (version == 310)
			{
				if (
					model != 1 &&
					model != 2 &&
					model != 3 &&
					model != 4 &&
					model != 5 &&
					model != 7 &&
					model != 8 &&
					model != 16
				)
				{
					error = WRONG_MODEL;
					return false;
				}
			}
			
			appendTextToReadTextArea(2303);
			appendTextToReadTextArea("\n");
			
			// Stays -1 when the language name matches neither comparison, and that value is passed
			// to the device calls unchanged.
			int language = -1;
			
			if (Global.data.language.name.equalsIgnoreCase("russian")) language = 0;
			if (Global.data.language.name.equalsIgnoreCase("english")) language = 1;
			
			for (int i = 0; i < Data.MATERIALS_COUNT; i++)
			{
				boolean readOk = false; 
				
				appendTextToReadTextArea(2314);
				// The progress counter is one-based: material index 0 is shown as "1... ".
				appendTextToReadTextArea(Integer.toString(i + 1) + "... ");
				
				String name = null;
				
				// up to 10 attempts per material
				for (int j = 0; j < 10; j++)
				{
					// Abort is checked before every attempt, so a cancel takes effect after at
					// most one more device request.
					if (abort)
					{
						error = USER_ABORT;
						return false;
					}
						
					// Model 1 and model 2 use their own calls; every other accepted model uses the
					// Dfc variant.
					switch (model)
					{
						case 1:
						{
							name = Usb.getMaterial(handle, language, i);
							break;
						}
						
						case 2:
						{
							name = Usb.getDbsMaterial(handle, language, i);
							break;
						}
						
						default:
						{
							name = Usb.getDbsMaterialWithDfc(handle, language, i);
							break;
						}
					}
					
					if (name != null)
					{
						readOk = true;
						break;
					}
				}
				
				// Ten null results in a row end the whole read; materials stored earlier stay in
				// the list.
				if (!readOk)
				{
					error = TIMEOUT_ERROR;
					return false;
				}
					
				if (name == null) name = "";
				name = name.trim();
				
				// A name whose first character has all eight low bits set is stored as empty.
				if (name.length() > 0 && (byte)name.charAt(0) == -1) name = "";
				
				Global.data.materialList.getItem(i).name = name;
				changed();
				
				appendTextToReadTextArea(2303);
				appendTextToReadTextArea("\n");
			}

			return true;
		}
	}
	
	// -----------------------------------------------------------------------------------------------------------------------	
	
	private class UsbDataReader extends ReadThread
	{
		USBHandler m_usbHandler = USBHandler.getInstance();
		/**
		 * Receives the stack trace text of the last failed open or close.
		 */
		private String m_strErrorMessage;

		public boolean isConnectionOpened()
		{
			return m_usbHandler.isOpened();
		}		
	
		/**
		 * Does nothing when already open; any exception from open is caught, recorded as
		 * WRONG_DEVICE and printed, so the constructor never sees it.
		 */
		public void openConnection()
		{
			if (isConnectionOpened()) return;

			try
			{
				m_usbHandler.open();
			} 
			catch (Exception e)
			{
				error = WRONG_DEVICE;
				
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				m_strErrorMessage = sw.toString();
				
				e.printStackTrace();
			}
		}
		
		public void closeConnection()
		{
			try
			{
				if (isConnectionOpened()) m_usbHandler.close();
			}
			catch (USBException e)
			{
				error = WRONG_DEVICE;
				
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				m_strErrorMessage = sw.toString();
				
				e.printStackTrace();
			}
		}
		
		/**
		 * Unlike UsbReadThread, this reader accepts more device ids and versions, requires the
		 * device to report a material length, and makes one request per material without retries.
		 */
		public boolean read()
		{
			if (!isConnectionOpened()) return false;

			appendTextToReadTextArea(2302);
			
			int[] productSpecification = m_usbHandler.getProductSpecification();
			if (productSpecification == null) return false;
			
			int id       = productSpecification[0];
			int version  = productSpecification[1];
			int model    = productSpecification[2];
			
			// Example: id 2 with version 288 and model 3 fails with WRONG_MODEL; id 49 with
			// version 305 fails with WRONG_VERSION; any id other than 2 or 49 gives WRONG_DEVICE.
			switch(id)
			{
			case 2:
				if(     version != 288 &&
						version != 304 &&
						version != 305 &&
						version != 309 &&
						version != 310)
				{
					error = WRONG_VERSION;
					return false;
				}
				if (version == 288 && model != 1 && model != 5)
				{
					error = WRONG_MODEL;
					return false;
				}
					
				if((version == 304 || version == 305 || version == 309) &&
						(	model != 1 &&
							model != 2 &&
							model != 3 &&
							model != 4 &&
							model != 5 &&
							model != 7 &&
							model != 16
						))
					{
						error = WRONG_MODEL;
						return false;
					}		
				if(version == 310 && 
						(	model != 2 &&
							model != 3 &&
							model != 4 &&
							model != 5 &&
							model != 7 &&
							model != 16
						))
					{
						error = WRONG_MODEL;
						return false;
					}	
				break;
			case 49:
				if(version != 304) 
				{
					error = WRONG_VERSION;
					return false;
				}
				if(model != 1 && model != 2)
				{
					error = WRONG_MODEL;
					return false;
				}
				break;
			default:
				error = WRONG_DEVICE;
				return false;
			}
			
			appendTextToReadTextArea(2303);
			appendTextToReadTextArea("\n");
			
			int language = -1;
			
			if (Global.data.language.name.equalsIgnoreCase("russian")) language = 0;
			if (Global.data.language.name.equalsIgnoreCase("english")) language = 1;
			
			
			// A length below 1 is taken as no usable response and reported as TIMEOUT_ERROR before
			// any material is requested.
			int materialLength = m_usbHandler.getMaterialLength();
			if (materialLength < 1)
			{
				error = TIMEOUT_ERROR;
				return false;
			}

			
			for (int i = 0; i < Data.MATERIALS_COUNT; i++)
			{
				boolean readOk = false; 

				appendTextToReadTextArea(2314);
				appendTextToReadTextArea(Integer.toString(i + 1) + "... ");
				
				String name = null;
				

				// Abort is checked once per material, before its single request.
				if (abort)
				{
					error = USER_ABORT;
					return false;
				}
				name = m_usbHandler.getDbsMaterialWithDfc(language, i);
				if (name != null) readOk = true;

				
				if (!readOk)
				{
					error = TIMEOUT_ERROR;
					// The items read so far stay in the list.
					return false;
				}
					
				if (name == null) name = "";
				name = name.trim();
				
				if (name.length() > 0 && (byte)name.charAt(0) == -1) name = "";
				
				Global.data.materialList.getItem(i).name = name; 
				changed();
				
				appendTextToReadTextArea(2303);
				appendTextToReadTextArea("\n");
			}
		
			return true;
		}
	}
}
