/*
 * Discovers NAS devices over multicast and lets the user map their Samba shares to drive letters.
 * Two listener threads feed a synchronized parser that keeps a MAC-keyed server list and reports
 * changes to page JavaScript through JSObject: one thread listens on the group port for
 * notifications, the other on the socket that sends searches. A one-second timer opens the modal
 * mapping dialog for a server the page has flagged, and a five-minute timer repeats the search.
 * The constructor builds sockets, threads and timers; start launches them and searches; stop joins
 * and cancels them, so a later start rebuilds everything.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import netscape.javascript.JSObject;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class NASDiscovery extends Applet
{
	/**
	 * Receives unsolicited multicast notifications; it is created in the constructor and again by
	 * start after a stop, since a finished thread cannot be restarted.
	 */
	private NASNotifyListenThread m_NASNotifyListenThread = null;
	/**
	 * Receives the replies to search requests sent from m_SocketSearchRxTx.
	 */
	private NASSearchResponseListenThread m_NASSearchResponseListenThread = null;
	/**
	 * Set to null by stop; start uses that null to know that threads, sockets and timers must be
	 * rebuilt.
	 */
	private NASMAPEventHandler m_MAPEventHandler = null;
	private NASPeriodicSearchEventHandler m_PeriodicSearchEventHandler = null;  	
	
	/**
	 * Search datagram sent to the group; its HOST header repeats the group address and port
	 * defined below, so a change to either belongs in both places.
	 */
	private final String m_sNASRequest = "NAS-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.251:1800\r\n" +
										 "MAN: \"nas:discover\"\r\nNMX: 3\r\nFirmwareVersion: 2.5\r\n\r\n";
	
	/**
	 * Multicast group used by both sides: the notify socket joins it, and searches are sent to it.
	 */
	private final String m_sNASGroupIP = "239.255.255.251";
	/**
	 * The notify socket binds this port, and searches are addressed to it.
	 */
	private final int m_iNASGroupPort = 1800;
	private final int m_iReadBlockSize = 32 * 1024;
	/**
	 * Receive buffer size for each listener; a longer datagram is cut to this many bytes before
	 * parsing.
	 */
	private final int m_iRecvBlockSize = 2048;
	/**
	 * Three-second timeout shared by the listener sockets and the configurator HTTP socket; for
	 * the listeners it bounds how long a receive blocks before m_iExitThread is checked again.
	 */
	private final int m_iSoTimeoutVal = 3 * 1000;
	private final int m_iMaxVersionFields = 4;
	
	private final int m_iMapTimerInterval = 1 * 1000;
	/**
	 * Five minutes in milliseconds: both the delay before the first repeated search and the period
	 * after it.
	 */
	private final int m_iPeriodicSearchTimerInterval = 5 * 60 * 1000;
	
	/**
	 * Per-device record built from each parsed packet; the copy kept in m_ServerList is matched by
	 * MAC address and updated in place, so its map flag and dialog survive later packets.
	 */
	public class ServerInfo {
		/**
		 * 1 while the device is present, 0 after a byebye notification.
		 */
		int iStatus;
		/**
		 * Set to 1 by SetSambaShareMapFlag to ask the map timer for a dialog, and reset to 0 once
		 * that dialog closes.
		 */
		int iMapShareFlag;
		String sIPAddress;
		String sMACAddress;
		String sFriendlyName;
		String sFirmwareVersion;
		/**
		 * Configurator URL from the LOCATION header; its host becomes sIPAddress, and its host and
		 * port are where the share list is requested.
		 */
		String sConfigLocation;
		/**
		 * Dialog most recently opened for this device by ProcessMapEvent.
		 */
		MapNASSambaSharesDlg mapDialog;
	}
	
	/**
	 * Shared by the receive threads, the map timer and page calls; the packet parser,
	 * ProcessMapEvent and SetSambaShareMapFlag lock the applet before touching it.
	 */
	private List< ServerInfo > m_ServerList;
	
	/**
	 * Sends search requests and receives the replies on the same ephemeral port.
	 */
	private MulticastSocket m_SocketSearchRxTx;
	private MulticastSocket m_SocketNotifyRx;
	private InetAddress m_InetMCastAddr;
	/**
	 * Written by stop and read by both receive loops, hence volatile; any nonzero value ends the
	 * loops.
	 */
	private volatile int m_iExitThread;
	/**
	 * Number of copies of each search datagram sent per search.
	 */
	private int m_iNotificationCount;
	private String m_sGroupIP;
	private String m_sSearchRequest;
	private int m_iGroupPort;
	private AudioClip m_audioClip;
	
	/**
	 * Modal dialog for mapping one device's share. Before showing anything, the constructor checks
	 * for a free drive letter and at least one share; otherwise it shows an error box and disposes
	 * itself.
	 */
	public class MapNASSambaSharesDlg extends JDialog implements ActionListener
	{
		private ServerInfo srvInfo = null;
		/**
		 * Local names such as Z: of drives that net use reports as in use, rebuilt on every drive
		 * refresh.
		 */
		private ArrayList<String> lstNWDrives = null;		
		/**
		 * UNC paths of the device's shares, filled from the configurator reply.
		 */
		private ArrayList<String> lstShares = null;		
		
		/**
		 * Runs the whole check-and-show sequence; because the dialog is modal, setVisible blocks
		 * here until the user closes it, so the constructor returns only after the dialog is
		 * finished.
		 */
		public MapNASSambaSharesDlg(ServerInfo srvInfo)
		{
			super();
			
			this.srvInfo = srvInfo;
			
			// The widgets must exist before initComponents sets their text and layout and before
			// the enumerations fill the combo boxes.
			createComponents();
			initComponents();			
			
			//Enumerate the empty drive letter that can be used for mapping
			EnumerateAvailableDiskDriveLetter();
			// A free letter is required before the device is asked for shares, so no HTTP request
			// is made when none is free.
			if(cmbDrives.getItemCount() > 0)
			{
				int iRet = 0;
				
				//Enumerate the publicly shared Samba shares
				if((iRet = EnumerateAvailableSharesToMap()) == HttpURLConnection.HTTP_OK)
				{
					// An HTTP 200 reply without any share tokens still reaches this point, with an
					// empty list.
					if(lstShares.size() > 0)
					{
						centerScreen();
						setVisible(true);
					}					
					else
					{
						//No Shares found to map.
						JOptionPane.showMessageDialog(this, "No shares found in this NAS device to map...",
													  "NAS Samba Shares Map Utility", JOptionPane.ERROR_MESSAGE);
						// The dialog was never shown; dispose only releases its resources.
						dispose();
					}										
				}
				else
				{
					JOptionPane.showMessageDialog(this, "Could not connect with configurator to get available shares...",
							  					  "NAS Samba Shares Map Utility", JOptionPane.ERROR_MESSAGE);
					dispose();
				}				
			}
			else
			{				
				//No drive letter available for mapping.
				JOptionPane.showMessageDialog(this, "No empty drive found to map the share... Disconnect any mapped drive and try again...",
						  					  "NAS Samba Shares Map Utility", JOptionPane.ERROR_MESSAGE);
				dispose();
			}				
		}				
		
		/** This method is called from within the constructor to
		 * initialize the form.
		 */
		private void initComponents() 
		{
			try
			{
				// The logo path is built from the directory getPWDirName derives from where this
				// class was loaded; any failure is ignored and the dialog opens without the icon.
				ImageIcon icon = new ImageIcon(NASDiscovery.this.getPWDirName() + "/images/header_logo.jpg");			
				getOwner().setIconImage(icon.getImage());
			}
			catch(Exception e){}
			
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);		    
		    setTitle("NAS Samba Shares Map Utility: " + srvInfo.sIPAddress);
		    setSize(new Dimension(400, 211));		  	     
		    setResizable(false);
		    // Being modal, setVisible in the constructor blocks the calling thread, which is the
		    // map timer thread when ProcessMapEvent creates the dialog.
		    setModal(true);
		    
		    lbl1.setText("Choose the drive and the NAS samba share directory that you want to map:");
		    lbl2.setText("NAS Samba Share:");
		    lbl3.setText("Drive:");
		    lbl4.setText("User Name:");
		    lbl5.setText("Password:");
		    // The 24-character limits shown here are the ones actionPerformed enforces.
		    lbl6.setText("Maximum characters allowed: User Name-24. Password-24.");
		    lbl6.setForeground(Color.RED);
		    lbl7.setText("Share Name:");
		    
		    lblStatus.setFont(new Font( "Tahoma", Font.BOLD, 11));
		    lblStatus.setFocusable(false);
		    lblStatus.setForeground(Color.RED);
		    
		    chkPersistent.setText("Reconnect at logon");
		    chkPersistent.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		    chkPersistent.setMargin(new Insets(0, 0, 0, 0));
		    chkPersistent.setOpaque(false);
		    // Reconnect at logon starts checked, so mapping adds /persistent:yes unless the user
		    // clears it.
		    chkPersistent.setSelected(true);
		    
		    pwdField.setFont(new Font( "Tahoma", Font.PLAIN, 11));
		    
		    btnMap.setText("Map");
		    btnMap.setDefaultCapable(true);
		    // actionPerformed compares these action commands, not the button labels.
		    btnMap.setActionCommand("MAP");
		    
		    btnExit.setText("Exit");
		    btnExit.setDefaultCapable(false);
		    btnExit.setActionCommand("EXIT");
		    
		    GroupLayout layout = new GroupLayout(getContentPane());
	        getContentPane().setLayout(layout);
	        // Horizontal layout: labels in a left column, fields stretching to fill the width, and
	        // the status label with the two buttons on the bottom row.
	        layout.setHorizontalGroup(
	            layout.createParallelGroup(GroupLayout.LEADING)
	            .add(layout.createSequentialGroup()
	                .addContainerGap()
	                .add(layout.createParallelGroup(GroupLayout.LEADING)
	                    .add(lbl1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
	                    .add(layout.createSequentialGroup()
	                        .add(layout.createParallelGroup(GroupLayout.LEADING)
	                            .add(lbl2)
	                            .add(lbl3))
	                        .addPreferredGap(LayoutStyle.RELATED)
	                        .add(layout.createParallelGroup(GroupLayout.LEADING)
	                            .add(layout.createSequentialGroup()
	                                .add(cmbDrives, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
	                                .addPreferredGap(LayoutStyle.RELATED, 98, Short.MAX_VALUE)
	                                .add(chkPersistent))
	                            .add(cmbSmbShares, 0, 286, Short.MAX_VALUE)))
	                    .add(separator1, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
	                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
	                        .add(lbl4)
	                        .add(38, 38, 38)
	                        .add(txtUserName, GroupLayout.DEFAULT_SIZE, 286, Short.MAX_VALUE))
	                    .add(layout.createSequentialGroup()
	                        .add(lbl5)
	                        .add(45, 45, 45)
	                        .add(pwdField, GroupLayout.DEFAULT_SIZE, 286, Short.MAX_VALUE))
	                    .add(layout.createSequentialGroup()
	                        .add(lbl7)
	                        .add(32, 32, 32)
	                        .add(txtShareName, GroupLayout.DEFAULT_SIZE, 286, Short.MAX_VALUE))
	                    .add(GroupLayout.TRAILING, lbl6)
	                    .add(GroupLayout.TRAILING, separator2, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)
	                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
	                        .add(lblStatus, GroupLayout.PREFERRED_SIZE, 234, GroupLayout.PREFERRED_SIZE)
	                        .addPreferredGap(LayoutStyle.RELATED)
	                        .add(btnMap, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
	                        .addPreferredGap(LayoutStyle.RELATED)
	                        .add(btnExit, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)))
	                .addContainerGap())
	        );
	        // Vertical order: prompt, share, drive with checkbox, credentials, share name, limits
	        // note, then the status row.
	        layout.setVerticalGroup(
	            layout.createParallelGroup(GroupLayout.LEADING)
	            .add(layout.createSequentialGroup()
	                .addContainerGap()
	                .add(lbl1)
	                .addPreferredGap(LayoutStyle.RELATED)
	                .add(layout.createParallelGroup(GroupLayout.BASELINE)
	                    .add(lbl2)
	                    .add(cmbSmbShares, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	                .addPreferredGap(LayoutStyle.RELATED)
	                .add(layout.createParallelGroup(GroupLayout.TRAILING)
	                    .add(layout.createSequentialGroup()
	                        .add(layout.createParallelGroup(GroupLayout.BASELINE)
	                            .add(cmbDrives, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                            .add(lbl3))
	                        .add(8, 8, 8))
	                    .add(layout.createSequentialGroup()
	                        .add(chkPersistent)
	                        .addPreferredGap(LayoutStyle.RELATED)))
	                .add(separator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addPreferredGap(LayoutStyle.RELATED)
	                .add(layout.createParallelGroup(GroupLayout.BASELINE)
	                    .add(lbl4)
	                    .add(txtUserName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
	                .addPreferredGap(LayoutStyle.RELATED)
	                .add(layout.createParallelGroup(GroupLayout.BASELINE)
	                    .add(pwdField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                    .add(lbl5))
	                .addPreferredGap(LayoutStyle.RELATED)
	                .add(layout.createParallelGroup(GroupLayout.BASELINE)
	                    .add(txtShareName, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                    .add(lbl7))
	                .addPreferredGap(LayoutStyle.RELATED)
	                .add(lbl6)
	                .addPreferredGap(LayoutStyle.RELATED)
	                .add(separator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
	                .addPreferredGap(LayoutStyle.RELATED)
	                .add(layout.createParallelGroup(GroupLayout.BASELINE)
	                    .add(btnExit)
	                    .add(btnMap)
	                    .add(lblStatus))
	                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
	        );
 		    
		    // pack resizes the dialog to the layout's preferred size, replacing the setSize above.
		    pack();
		    
		    // The combo listeners below also fire when the enumerations later refill their boxes,
		    // which clears the status label.
		    btnMap.addActionListener(this);
		    btnExit.addActionListener(this);
		    
		    //Add the combo box listener for ShareName text field update
		    //whenever the NAS share selected from the drop down has changed.
		    cmbSmbShares.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent evt) 
				{
					// Fires on both deselection and selection; each time it recomputes the share
					// name from the current selection.
					String sShare = cmbSmbShares.getSelectedItem().toString();
					
					// For a share such as \\nas1\public, i is 6 and the field becomes public@
					// followed by the device IP; a string with no backslash gives i = -1 and is
					// used whole.
					int i = sShare.lastIndexOf('\\');										
					txtShareName.setText(sShare.substring(i+1) + "@" + srvInfo.sIPAddress);
					// Each input listener clears the status, so a stale success or failure message
					// never sits beside changed inputs.
					clearStatusLabelField();
				}
		    });
		    
		    //Listener for the drive combo box to clear the status label
		    cmbDrives.addItemListener(new ItemListener(){
				public void itemStateChanged(ItemEvent evt) 
				{										
					clearStatusLabelField();
				}
		    });
		    
		    //Listener to clear the status label whenever reconnect at logon checkbox is changed.
		    chkPersistent.addChangeListener(new ChangeListener(){				
				public void stateChanged(ChangeEvent e) 
				{
					clearStatusLabelField();
				}
		    });
		    
		    //Listener to clear the status label whenever username is entered.
		    txtUserName.addKeyListener(new KeyAdapter(){
				// keyPressed fires before the key changes the text, so the status clears on the
				// first keystroke.
				public void keyPressed(KeyEvent e) 
				{
					clearStatusLabelField();
				}
		    });
		    
		    //Listener to clear the status label whenever password is entered.
		    pwdField.addKeyListener(new KeyAdapter(){
				public void keyPressed(KeyEvent e) 
				{
					clearStatusLabelField();
				}
		    });
		    
		}
		
		/**
		 * Only constructs the widgets; text, fonts, layout and listeners are applied in
		 * initComponents.
		 */
		private void createComponents()
		{
			lbl1 = new JLabel();
			lbl2 = new JLabel();
			lbl3 = new JLabel();
			lbl4 = new JLabel();
			lbl5 = new JLabel();
			lbl6 = new JLabel();
			lbl7 = new JLabel();
			lblStatus = new JLabel();
			cmbSmbShares = new JComboBox();
			cmbDrives = new JComboBox();
			chkPersistent = new JCheckBox();
			txtUserName = new JTextField();
			txtShareName = new JTextField();
			pwdField = new JPasswordField();
			btnExit = new JButton();
			btnMap = new JButton();
			separator1 = new JSeparator();
			separator2 = new JSeparator();
		}
		
		// Variables declaration
		private JLabel lbl1;
		private JLabel lbl2;
		private JLabel lbl3;
		private JLabel lbl4;
		private JLabel lbl5;
		private JLabel lbl6;
		private JLabel lbl7;
		/**
		 * Holds UNC share paths; the selected one becomes the remote path passed to net use.
		 */
		private JComboBox cmbSmbShares;
		/**
		 * Holds free drive letters in the form Y:, filled from Z down to A.
		 */
		private JComboBox cmbDrives;
		private JCheckBox chkPersistent;
		private JTextField txtUserName;
		/**
		 * Label text written to the registry for the mapped drive after a successful mapping.
		 */
		private JTextField txtShareName;
		private JPasswordField pwdField;		
		private JButton btnExit;
		private JButton btnMap;
		private JSeparator separator1;
		private JSeparator separator2;
		private JLabel lblStatus;

		/**
		 * Implementation of action performed for the buttons on
		 * this modal dialog.
		 * @param actionevent The action event object corresponding to
		 * the button click event.
		 */
		public void actionPerformed(ActionEvent actionevent) 
		{
			// Credentials are validated first, user name then password, each 1 to 24 characters;
			// the first failure focuses its field and returns without running any command.
			if( "MAP".equals(actionevent.getActionCommand()) )
			{
				int iRet = 0;
				String sDriveLetter = "";
				String sSambaShare = "";
				String sUserName = "";
				String sPassWord = "";
				
				sUserName = txtUserName.getText();
				if(sUserName.length() <= 0)
				{
					JOptionPane.showMessageDialog(this, "UserName cannot be empty... Please Enter...",
													 	"NAS Samba Shares Map Utility", JOptionPane.ERROR_MESSAGE);
					txtUserName.requestFocus();
					return;
				}
				else if(sUserName.length() > 24)
				{
					JOptionPane.showMessageDialog(this, "UserName cannot be more than 24 characters...",
							 				 		    "NAS Samba Shares Map Utility", JOptionPane.ERROR_MESSAGE);
					txtUserName.requestFocus();
					txtUserName.selectAll();
					return;
				}
								
				// getPassword returns a char array; it becomes a String so it can be passed as a
				// command argument.
				sPassWord = new String( pwdField.getPassword() );
				if(sPassWord.length() <= 0)
				{
					JOptionPane.showMessageDialog(this, "Password cannot be empty... Please Enter...",
					 	 							    "NAS Samba Shares Map Utility", JOptionPane.ERROR_MESSAGE);
					pwdField.requestFocus();
					return;
				}
				else if(sPassWord.length() > 24)
				{
					JOptionPane.showMessageDialog(this, "Password cannot be more than 24 characters...",
					 							  		"NAS Samba Shares Map Utility", JOptionPane.ERROR_MESSAGE);
					pwdField.requestFocus();
					pwdField.selectAll();
					return;
				}
				
				// The selected drive, such as Y:, and the UNC share become the local and remote
				// arguments of net use.
				sDriveLetter = cmbDrives.getSelectedItem().toString();
				
				sSambaShare = cmbSmbShares.getSelectedItem().toString();							
				
				//Now perform the map operation
				iRet = MapNetworkShare(sDriveLetter, sSambaShare, sUserName, sPassWord, chkPersistent.isSelected());
				// Only status 1 counts as success; every other result goes straight to the status
				// label.
				if(iRet == 1)
				{					
					//Mapping successful. Clear the user name and password fields.
					txtUserName.setText("");
					// Credentials are cleared only after success; on failure they stay in place
					// for correction.
					pwdField.setText("");
					
					//Change the mapped drive from old name to new label 
					ChangeMappedDriveLabel(sDriveLetter, sSambaShare, txtShareName.getText());
					
					//Refresh the drive list.
					EnumerateAvailableDiskDriveLetter();
					// Opening Explorer on the new drive is best effort; a failure is ignored.
					try
					{
						Runtime.getRuntime().exec("explorer.exe " + sDriveLetter);												
					}
					catch(Exception e){}																								
				}								
				// Set after the drive refresh because refilling the drive combo fires its
				// listener, which clears the status label; setting it earlier would erase the
				// message at once.
				UpdateMapStatusInfo(iRet);				
			}
			else if("EXIT".equals(actionevent.getActionCommand()))
			{
				dispose();				
			}
		}
				
		/**
		 * Only touches the label when it has text; the null check covers calls before the label
		 * exists.
		 */
		private void clearStatusLabelField()
		{
			if(lblStatus == null)
				return;
			
			if(lblStatus.getText().length() > 0)
				lblStatus.setText("");							
		}
		
		//Shows the result of the map operation in the status label.
		private synchronized void UpdateMapStatusInfo(int iStatus)
		{
			// Maps the four results MapNetworkShare can return to text; that method finds 1326 and
			// 1219 in the net use error output.
			if(iStatus == 0)
				lblStatus.setText("Mapping Failed!!!");			
			else if(iStatus == 1)
				lblStatus.setText("Mapping Success!!!");
			else if(iStatus == 1326)
				lblStatus.setText("Invalid UserName/Password.");
			else if(iStatus == 1219)
				lblStatus.setText("NAS Samba Share already mapped...");			
		}
		
		private void centerScreen() 
	    {
	        // Centers on the screen size: a 400x211 dialog on a 1280x1024 screen goes to (440,
	        // 406), using integer division.
	        Dimension dim = getToolkit().getScreenSize();
	        Rectangle abounds = getBounds();
	        setLocation((dim.width - abounds.width) / 2,
	                    (dim.height - abounds.height) / 2);
	    }
		
		/**
		 * Writes the chosen label into the _LabelFromReg value under the current user's
		 * MountPoints2 key for the share, using the reg command with /f so an existing value is
		 * overwritten.
		 */
		private synchronized void ChangeMappedDriveLabel(String sDriveLetter, String sSambaShare, String sNewLabel)
		{
			Process process = null;
			InputStreamReader inputreader = null;
			BufferedReader bufferedreader = null;
			String sKey = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\MountPoints2";													      					      		
			String slash = "\\";
			String sLine = "";						
			int iIdx = 0;
						
			try
        	{     		
        		// Nothing is written when either the share or the label is empty.
        		if((sSambaShare.length() > 0) && (sNewLabel.length() > 0))
        		{
	        		//Get the hostname, share name from the UNC style share name.
	        		iIdx = sSambaShare.lastIndexOf(slash) + 1;
	        		// For \\nas1\public the last backslash is at 6, so iIdx is 7, sShare is public
	        		// and sHost is nas1 (from index 2 up to that backslash); the key then ends in
	        		// \##nas1#public.
	        		String sShare = sSambaShare.substring(iIdx, sSambaShare.length());
	        		String sHost = sSambaShare.substring(2, iIdx-1);
	        									        									        										        									        								        		
	        		//Build the registry key of the share.
	        		sKey += "\\##" + sHost + "#" + sShare;						
	        		
	        		//Send the command.
					process = Runtime.getRuntime().exec(new String[]{"reg", "ADD", sKey, "/v", "_LabelFromReg", "/t", "REG_SZ", "/d", sNewLabel, "/f"});
					
					//Read the command output.
					inputreader = new InputStreamReader(process.getInputStream());
					// Standard output is read until the success line or end of stream, which waits
					// for reg to write its result; nothing is returned to the caller.
					bufferedreader = new BufferedReader(inputreader);							
					
					//Read the output line by line until the success line
					while((sLine = bufferedreader.readLine()) != null)
					{
						if ((sLine.length() > 0) && (sLine.equalsIgnoreCase("The command completed successfully.")))
							break;									
					}	            			        			            			      		
	        	}	            		
	        }
	        catch(Exception e){}	                
	                    
            //Close the reader and process now.
            try
            {
            	// Readers are closed and the process destroyed whether or not the command
            	// succeeded; each command runner in this dialog uses the same cleanup.
            	if(bufferedreader != null)
            		bufferedreader.close();
            	if(inputreader != null)
            		inputreader.close();
            	if(process != null)
            		process.destroy();	                	
            }
            catch(Exception e){System.out.println("Exception in closing readers");}	                    			
		}
		
		/**
		 * Rebuilds the drive combo so that a letter is offered only if no File.listRoots root and
		 * no net use local name starts with it. For example, with roots C:\ and D:\ and a mapped
		 * Z:, the list runs Y:, X: down to E:, then B: and A:.
		 */
		private synchronized void EnumerateAvailableDiskDriveLetter()
		{
			int iLen = 0;
			char cLetter;
			// Clearing the combo fires the drive listener, which clears the status label.
			cmbDrives.removeAllItems();
			String sLetter = "";
			String sLetterToAdd = "";			
												
			// The list is reused across refreshes, so it is emptied before net use fills it again.
			if(lstNWDrives == null)
				lstNWDrives = new ArrayList<String>();
			else if(lstNWDrives.size() > 0)
				lstNWDrives.clear();
			
			//Enumerate the network drive letters that are already mapped.
			EnumerateMappedDrives();
			
			// File-system roots and the net use local names are both checked before a letter is
			// offered.
			File[] drives = File.listRoots();
						                		                					                	            
            //Walk the drive letters from Z down to A
	        for(cLetter = 'Z'; cLetter >= 'A'; --cLetter)	        	
	        {	               
	        	boolean bFoundInDriveList = false;
	        	sLetter = Character.toString(cLetter);
	                        		                    
	        	for(iLen = drives.length-1; iLen >= 0; --iLen)
	            {	                    		
		        	if(drives[iLen].toString().startsWith(sLetter))
		        	{
		        		//This letter is already used. Go to next letter
		        		bFoundInDriveList = true;
		        		break;
		        	}	  	                    		
	            }
	               
	        	if(bFoundInDriveList == false)
	        	{
		        	for(iLen = 0; iLen < lstNWDrives.size(); ++iLen)
		        	{
		        		if(lstNWDrives.get(iLen).startsWith(sLetter))
		        		{
		        			//This letter is already used. Go to next letter
		        			bFoundInDriveList = true;
		        			break;
		        		}	        		
		        	}
	        	}
	        	
	        	if(bFoundInDriveList == false)
	        	{
	        		//We found an empty drive. Add to installed drive
					sLetterToAdd = sLetter.toUpperCase() + ":";
					
					//Add to the disk drive combo box.
					cmbDrives.addItem(sLetterToAdd);
	        	}	               		    
	        }						
		}
		
		//This function will find the drive letters of the network drives
		//that are already mapped and add them to a list.
		private synchronized void EnumerateMappedDrives()
		{
			// Runs net use and collects the local drive name from each connection line, keeping
			// only lines whose status is OK or Unavailable.
			Process process = null;
			InputStreamReader inputreader = null;
			BufferedReader bufferedreader = null;			
			String sLine = "";
	        String sNWDrive = "";
	        int iTokenCount = 0;
	                
	        try
	        {
	        	StringTokenizer st = null;
	        	        	        	
	            //Send the command.
	            process = Runtime.getRuntime().exec("net use");

	            //Get the output
	            inputreader = new InputStreamReader(process.getInputStream());
	            bufferedreader = new BufferedReader(inputreader);
	            
	            //Read the output line by line
	            while((sLine = bufferedreader.readLine()) != null)
	            {
	                if (sLine.length() == 0)
	                	continue;

	                iTokenCount = 0;

	                //Get the drive letter from the status and local columns.
	                sNWDrive = "";
	                // Tokens are split on whitespace. For a line such as OK Z: \\nas1\public, the
	                // second token Z: is taken and the loop stops; a heading such as Status Local
	                // Remote stops at its first token and adds nothing.
	                st = new StringTokenizer(sLine);
	                while (st.hasMoreTokens())
	                {
	                	String sToken =  st.nextToken();
	                    // && binds tighter than ||, so this reads as: the first token is neither
	                    // OK nor Unavailable, or the second token lacks a trailing colon.
	                    if( iTokenCount == 0 && !sToken.equalsIgnoreCase("OK")
	                    		&& !sToken.equalsIgnoreCase("Unavailable")
	                    		|| iTokenCount == 1 && !sToken.endsWith(":") )	                        
	                        break;

	                    if (iTokenCount == 2 && !sToken.startsWith("\\"))
	                    {
	                    	sNWDrive = "";
	                        break;
	                    }

	                    ++iTokenCount;
	                    // The count reaches 2 right after the drive token, so the loop ends there
	                    // without reading the remote path.
	                    if(iTokenCount == 2)	                    	
	                    {
	                        sNWDrive = sToken;
	                        break;
	                    }
	                }
	                	                
	                //Add the network drive to NWDrives list.
	                if(sNWDrive.length() > 0)
	                {
	                	lstNWDrives.add(sNWDrive);
	                }	                
	            }	                
	        }
	        catch(Exception e){System.out.println("Exception in executing command");}
	                
	        //Close the reader and process now.
	        try
	        {
	        	if(bufferedreader != null)
	        		bufferedreader.close();
	        	if(inputreader != null)
	        		inputreader.close();
	        	if(process != null)
	        		process.destroy();	                	
	        }
	        catch(Exception e){System.out.println("Exception in closing readers");}	                    
		}		
		
		/**
		 * Returns the HTTP status from EnumerateNetworkShares, or 0 when the device has no IP. On
		 * 200 each share is added to the combo in reply order, and the first addition selects it,
		 * firing the share listener that fills the share-name field.
		 */
		private int EnumerateAvailableSharesToMap()
		{
			int iRet = 0;
			
			if(srvInfo.sIPAddress.length() <= 0)
				return iRet;
			
			// Created on first use; EnumerateNetworkShares empties it before each request.
			if(lstShares == null)
				lstShares = new ArrayList<String>();
							
			//Enumerate the publicly shared Samba Shares
			iRet = EnumerateNetworkShares();
			if(iRet == HttpURLConnection.HTTP_OK)
			{
				if(lstShares.size() > 0)
				{					
					for(int i=0; i<lstShares.size(); ++i)
					{
						cmbSmbShares.addItem( lstShares.get(i) );
					}
				}							
			}
			
			return iRet;
		}
		
		/**
		 * Sends a hand-built HTTP/1.1 GET for the share list to the host and port of the
		 * configurator URL, then reads until the server closes the connection, as Connection:
		 * close requests. Any exception, including the three-second read timeout or a malformed
		 * URL, returns 0 with an empty list; a non-200 status also empties it.
		 */
		private synchronized int EnumerateNetworkShares()
		{			
	        int iRet = 0;
	        Socket socket = null;
	        OutputStream outputStream = null;
	        BufferedReader fromHost = null;
	        
	        if(lstShares.size() > 0)
	        	lstShares.clear();
			
	        try
	        {	            
	        	String sLine = "";
	        	String sResponse = "";
	        	String sMessage = "GET /" + "cgi-bin/media/getSambaShares HTTP/1.1\r\n" 
                				+ "User-Agent: NASConfigurator" + "\r\n" + "Connection: close" + "\r\n";
	        	
	        	//Now send a request to the configurator to get the Available Shares.
		        URL url = new URL(srvInfo.sConfigLocation);
		        String sHost = url.getHost();
		        InetAddress InetIPAddr = InetAddress.getByName(sHost);
		        // For a URL without an explicit port, getPort returns -1 and the scheme default is
		        // used, 80 for http.
		        int iPort = (url.getPort() != -1) ? url.getPort() : url.getDefaultPort();
		        socket = new Socket(InetIPAddr, iPort);
		        socket.setSoTimeout(m_iSoTimeoutVal);
		        outputStream = socket.getOutputStream();
		        		     		        
		        if(iPort != 80)
		        	sHost += ":" + iPort;
		        sMessage += "Host: " + sHost + "\r\n\r\n";

		        outputStream.write(sMessage.getBytes());
		        outputStream.flush();

		        //Read the response
		        fromHost = new BufferedReader(new InputStreamReader(socket.getInputStream()));		        
		        // Lines are rejoined with CRLF so the parser sees whitespace between tokens across
		        // line ends.
		        while((sLine = fromHost.readLine()) != null)
		        {
		        	sResponse += sLine;
		            sResponse += "\r\n";
		        } 
		        
		        // The parser returns the status code and, as a side effect, fills lstShares.
		        iRet = parseGetResponseStatusCode(srvInfo, sResponse);		        		        			        	 						
			    if(iRet != HttpURLConnection.HTTP_OK)
			    	lstShares.clear();			        			            		            
	        }
	        catch(Exception e)
	        {
	        	iRet = 0; lstShares.clear();	        	
	        }	                                    

            try
            {
            	if(fromHost != null)
					fromHost.close();
				if(outputStream != null)
					outputStream.close();
				if(socket != null)
					socket.close();	                		
            }
            catch(Exception e){}	                               	               	                                                                	                    
	                    
	        return iRet;
		}		
		
		//This function does the mapping and passes the status back.
		private synchronized int MapNetworkShare(String sDriveLetter, String sSambaShare, 
				String sUserName, String sPassword, boolean bReconnect)
		{
			// Runs net use through cmd and classifies the result only from standard error: no
			// error text returns 1, text containing 1326 or 1219 returns that number, and any
			// other error text or an exception returns 0.
			int iRet = 0;
			Process process = null;
			InputStreamReader inputreader = null;
			BufferedReader bufferedreader = null;			
			String sLine = "";
			// Characters cmd treats specially; each is prefixed with ^ so values pass through cmd
			// /c literally.
			String sCmdSpecialChars = "^<>|&";
			String sPassWdLit = "";
			String sUserNameLit = "";
			String sErrorText = "";
			
			//Escape the cmd special characters with '^'
			sPassWdLit = escapeCmdChars(sPassword, sCmdSpecialChars);
			sUserNameLit = escapeCmdChars(sUserName, sCmdSpecialChars);
			String sDriveLetterLit = escapeCmdChars(sDriveLetter, sCmdSpecialChars);
			String sSambaShareLit = escapeCmdChars(sSambaShare, sCmdSpecialChars);
			
			try
			{	
				//Build the command to be executed.
				List<String> sCmd = new ArrayList<String>(Arrays.asList("cmd", "/c", "chcp", "437", "&&", "net", "use",
						sDriveLetterLit, sSambaShareLit, sPassWdLit, "/USER:" + sUserNameLit));
				
				// When the box is checked the argument list ends in /persistent:yes; otherwise no
				// persistence switch is added.
				if(bReconnect)
					sCmd.add("/persistent:yes");
								 
				//Send the command.
				process = Runtime.getRuntime().exec(sCmd.toArray(new String[0]));
				
				//Get the error output and see for authorization access denied error.
				inputreader = new InputStreamReader(process.getErrorStream());
				// Only standard error is read; its non-empty lines are joined without separators
				// before matching.
				bufferedreader = new BufferedReader(inputreader);							
				
				//Read the output line by line
				while((sLine = bufferedreader.readLine()) != null)
				{
					if (sLine.length() <= 0)
						continue;
					
					sErrorText += sLine;
				}
				
				//If there is no error line then mapping is done successfully
				if(sErrorText.length() == 0)
				{
					iRet = 1;
				}
				//Invalid UserName or Password
				else if(sErrorText.indexOf("1326") >= 0)
				{									
					iRet = 1326;						                	
				}
				//Share already mapped
				else if(sErrorText.indexOf("1219") >= 0)
				{
					iRet = 1219;
				}								
			}			
			catch(Exception e)
			{
				System.out.println("Exception in executing command");
				iRet = 0;
			}
				
			//Close the reader and process now.
			try
			{
				if(bufferedreader != null)
					bufferedreader.close();
				if(inputreader != null)
					inputreader.close();
				if(process != null)
					process.destroy();					                					                	
			}
			catch(Exception e){System.out.println("Exception in closing readers");}

			return iRet;			
		}		
		
		/**
		 * Prefixes every character found in sSpecialChars with ^. The caret is itself in the set
		 * passed here, so ^ becomes ^^; an empty value returns an empty string.
		 */
		private String escapeCmdChars(String sValue, String sSpecialChars)
		{
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < sValue.length(); ++i)
			{
				char c = sValue.charAt(i);
				if(sSpecialChars.indexOf(c) >= 0)
					sb.append('^');
				sb.append(c);
			}
			return sb.toString();
		}
		
		/**
		 * Scans whitespace tokens: the token after any token starting with HTTP is parsed as the
		 * status, and a token starting with | holds the share list, with the last such token
		 * winning. A body token |public|media| yields \\ip\public and \\ip\media when the status
		 * is 200, skipping empty pieces. Returns 0 for an empty message or an unparsable status.
		 */
		private int parseGetResponseStatusCode(ServerInfo aServer, String sMsg)
		{
			int iRet = 0;
			int iLen = 0;
		    String sLine = "";
		    
			if(sMsg.length() == 0)
				return iRet;
	
			StringTokenizer st = new StringTokenizer( sMsg );				
			while(st.hasMoreTokens())
			{
				String sVal = st.nextToken();
	
				if(sVal.startsWith("HTTP"))
				{
					// If HTTP is the last token, nextToken throws; the catch in
					// EnumerateNetworkShares then returns 0.
					sVal = st.nextToken();
					try
		            {
		                iRet = Integer.parseInt(sVal);		                                                                		                                    
		            }
		            catch (NumberFormatException e){}                                                                	                            	                        
				}
				else if(sVal.startsWith("|"))
		        {
		            iLen = sVal.length();
		                
		            sLine = sVal.substring(1, iLen);
		            // iLen now counts the list characters; it stays 0 when no | token appeared,
		            // which skips share parsing.
		            iLen -= 1;    // Length without the leading '|'
		        }					
			}
			
			//Parse the samba shares returned as response from the configurator
			//and add each of them to the list to return.
			if((iRet == HttpURLConnection.HTTP_OK) && (iLen > 0))
	        {				
				StringTokenizer stShares = new StringTokenizer(sLine, "|");				
				while(stShares.hasMoreTokens())
				{
					String sShare = stShares.nextToken();
					
					if(sShare.length() > 0)
						lstShares.add("\\\\" + aServer.sIPAddress + "\\" + sShare);
				}
	        }			
			
			return iRet;
		}
	}
	
	/**
	 * Listens on the group port for notifications; the socket is opened in the constructor, so a
	 * bind or join failure reaches whoever builds the thread.
	 */
	public class NASNotifyListenThread extends Thread
	{
		public NASNotifyListenThread() throws IOException
		{
			//Initialize the SocketNotifyRx socket
			m_SocketNotifyRx = new MulticastSocket(m_iGroupPort);
			m_SocketNotifyRx.setReuseAddress(true);
			// Joining needs m_InetMCastAddr, which the applet constructor resolves before creating
			// this thread.
			m_SocketNotifyRx.joinGroup(m_InetMCastAddr);			
			m_SocketNotifyRx.setSoTimeout( m_iSoTimeoutVal );
		}
		
		public void run()
		{
			DatagramPacket recv;									
			byte[] inbuf = new byte[m_iRecvBlockSize];
			
			recv = new DatagramPacket(inbuf, inbuf.length);
			
			// Receive timeouts arrive as IOException and are swallowed, so the loop checks
			// m_iExitThread again at least every three seconds; an IOException from parsing, such
			// as a malformed LOCATION URL, drops only that packet.
			while(m_iExitThread == 0)
			{				
				try	
				{		
					m_SocketNotifyRx.receive(recv);								
					// The packet object is reused for each receive; the parser copies its bytes
					// into a String before the next receive can overwrite them.
					NASDiscoveryProcessPacket(recv);
				}
				catch (IOException e)
				{					
				}				
			} 			
		}
	}
	
	/**
	 * Owns the socket that sends searches, so replies addressed to its ephemeral port arrive on
	 * this thread.
	 */
	public class NASSearchResponseListenThread extends Thread
	{
		public NASSearchResponseListenThread() throws IOException
		{
			//Initialize the SocketSearchRxTx socket
			m_SocketSearchRxTx = new MulticastSocket();
			// Passing true disables multicast loopback for datagrams this socket sends.
			m_SocketSearchRxTx.setLoopbackMode(true);
			m_SocketSearchRxTx.setReuseAddress(true);
			m_SocketSearchRxTx.setTimeToLive(255);
			m_SocketSearchRxTx.setSoTimeout( m_iSoTimeoutVal ); 
		}
		
		public void run()
		{
			DatagramPacket recv;									
			byte[] inbuf = new byte[m_iRecvBlockSize];
			
			recv = new DatagramPacket(inbuf, inbuf.length);
			
			while(m_iExitThread == 0)
			{				
				try	
				{
					m_SocketSearchRxTx.receive(recv);								
					NASDiscoveryProcessPacket(recv);
				}
				catch (IOException e)
				{					
				}				
			} 			
		}
	}
		
	//Set the timer event handler for every 1000 milliseconds
	public class NASMAPEventHandler
	{
		private Timer timerMap;

		/**
		 * Starts at once: the first ProcessMapEvent runs immediately, then once a second at fixed
		 * rate on the Timer's own thread.
		 */
		public NASMAPEventHandler()
		{
			timerMap = new Timer();
			timerMap.scheduleAtFixedRate( new MapTimerTask(), 0, m_iMapTimerInterval );
		}
		  
		/**
		 * A cancelled Timer cannot be scheduled again, so start builds a new handler after stop.
		 */
		public void cancelTimer()
		{
			timerMap.cancel();
		}
		
		private class MapTimerTask extends TimerTask
		{  		    
			public void run()
			{
				ProcessMapEvent();				
			}  		
		}		  	
	}
	
	/**
	 * Repeats the search five minutes after construction and every five minutes after that; the
	 * first search is sent by start, not by this timer.
	 */
	public class NASPeriodicSearchEventHandler
	{
		private Timer timerSearch;
		
		public NASPeriodicSearchEventHandler()
		{
			timerSearch = new Timer();
			timerSearch.scheduleAtFixedRate(new SearchTimerTask(), m_iPeriodicSearchTimerInterval, m_iPeriodicSearchTimerInterval);
		}
		
		public void cancelTimer()
		{
			timerSearch.cancel();
		}
		
		private class SearchTimerTask extends TimerTask
		{
			public void run()
			{
				// Exceptions are caught here because one escaping a TimerTask cancels its Timer,
				// which would end all further searches.
				try
				{
					NASDiscoverySendSearchRequest();
				}
				catch (Exception e)
				{
					System.out.println("Eception in executing Periodic Search");
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Order matters: the group address is resolved before the notify thread's constructor joins
	 * it. Threads are only built here, and start launches them, while both timers begin running
	 * immediately.
	 */
	public NASDiscovery() throws IOException
	{
		initLookAndFeel();
		
		m_iExitThread = 0;
		m_iNotificationCount = 2;		
		// The constants are copied into fields that every socket, packet and request below reads.
		m_sGroupIP = m_sNASGroupIP;
		m_sSearchRequest = m_sNASRequest;
		m_iGroupPort = m_iNASGroupPort;
		m_InetMCastAddr = InetAddress.getByName(m_sGroupIP);
		// Known devices in discovery order; LinkedList keeps appends cheap as devices appear.
		m_ServerList = new LinkedList< ServerInfo >();
		
		//Create the Listen and Search Response threads.
		m_NASNotifyListenThread = new NASNotifyListenThread();
		m_NASSearchResponseListenThread = new NASSearchResponseListenThread();
		
		//Start the timer events to check for user clicking the Map option in any of the
		//server name list item. This is a periodic timer every 1 second.
		m_MAPEventHandler = new NASMAPEventHandler();
		
		//Start the timer to send the search request again every 5 minutes(300 seconds).
		m_PeriodicSearchEventHandler = new NASPeriodicSearchEventHandler();
	}
	
	/**
	 * The first start uses the constructor's objects. After stop has nulled m_MAPEventHandler, new
	 * threads, sockets and timers are built, because a Thread cannot be started twice and a
	 * cancelled Timer cannot be reused. Any exception, including a socket failure, is ignored.
	 */
	public void start()
	{		
		try
		{					
			//Started again after stop: the stopped threads and timers cannot run again, so make them anew.
			if(m_MAPEventHandler == null)
			{
				// The old sockets are closed first because the new thread constructors overwrite
				// the shared socket fields.
				m_SocketSearchRxTx.close();
				m_SocketNotifyRx.close();
				m_NASNotifyListenThread = new NASNotifyListenThread();
				m_NASSearchResponseListenThread = new NASSearchResponseListenThread();
				m_MAPEventHandler = new NASMAPEventHandler();
				m_PeriodicSearchEventHandler = new NASPeriodicSearchEventHandler();
			}
			m_NASNotifyListenThread.start();
			m_NASSearchResponseListenThread.start();					
			// The initial search goes out after both receive threads are running, so early replies
			// find a listener.
			NASDiscoverySendSearchRequest();			
		}
		catch(Exception e){}
	}
			
	/**
	 * Sets the exit flag and waits for both loops to notice it, which takes at most one receive
	 * timeout, then cancels both timers and empties the list. The flag is reset so threads built
	 * by the next start will run, and the handler fields are nulled to signal that rebuild.
	 */
	public void stop()
	{
		try
		{
			// Set first so that both receive loops end at their next timeout.
			m_iExitThread = 1;
			
			//Wait for threads to complete
			m_NASNotifyListenThread.join();
			m_NASSearchResponseListenThread.join();
			
			//Stop the timer tasks.
			m_MAPEventHandler.cancelTimer();
			m_PeriodicSearchEventHandler.cancelTimer();
			
			//Clear the Server List.
			m_ServerList.clear();
			m_iExitThread = 0;
			m_MAPEventHandler = null;
			m_PeriodicSearchEventHandler = null;
		}
		catch(Exception e){}
	}
	
	/**
	 * The applet lifecycle calls stop before destroy, so the receive loops have already ended when
	 * the sockets are closed here.
	 */
	public void destroy()
	{		
		try
		{
			if(!m_SocketSearchRxTx.isClosed())
				m_SocketSearchRxTx.close();
			if(!m_SocketNotifyRx.isClosed())
				m_SocketNotifyRx.close();
			if(!m_ServerList.isEmpty())
				m_ServerList.clear();			
		}
		catch(Exception e){}
	}
	
	/**
	 * Calls the page's AddServerToList with six device fields; the seventh slot, used for the
	 * event type by UpdateServerToHTML, stays null.
	 */
	public void AddServerToHTML(ServerInfo aServer)
	{				
		JSObject jsobj = JSObject.getWindow(this);
		
		Object args[] = new Object[7];
		args[0] = Integer.toString(aServer.iStatus);
		args[1] = aServer.sIPAddress;
		args[2] = aServer.sMACAddress;
		args[3] = aServer.sFriendlyName;
		args[4] = aServer.sFirmwareVersion;
		args[5] = aServer.sConfigLocation;				                	
		jsobj.call("AddServerToList", args);
	}
	
	public void RemoveNotAvailableServersFromList()
	{		
		JSObject jsobj = JSObject.getWindow(this);
		jsobj.call("RemoveNotAvailableServersFromList", null);		
	}
	
	/**
	 * Same argument order as AddServerToHTML, plus the event type NOTIFY or RESPONSE in the last
	 * slot.
	 */
	public void UpdateServerToHTML(String sEventType, ServerInfo aServer)
	{		
		JSObject jsobj = JSObject.getWindow(this);
		
		Object args[] = new Object[7];
		args[0] = Integer.toString(aServer.iStatus);
		args[1] = aServer.sIPAddress;
		args[2] = aServer.sMACAddress;
		args[3] = aServer.sFriendlyName;
		args[4] = aServer.sFirmwareVersion;
		args[5] = aServer.sConfigLocation;
		args[6] = sEventType;				                	
		jsobj.call("UpdateServerToList", args);
	}
	
	/**
	 * Reports upgrade progress for a device by MAC address; the device list itself is left
	 * unchanged.
	 */
	public void UpdateNASFirmwareUpgradeStatus(String sMACAddress, String sStatus)
	{
		JSObject jsobj = JSObject.getWindow(this);
		
		Object args[] = new Object[2];
		args[0] = sMACAddress;
		args[1] = sStatus;		                	
		jsobj.call("UpdateNASFirmwareUpgradeStatus", args);
	}
	
	//This method uses the timer to process the map event to activate the MapNASSambaSharesDlg Dialog.
	public void ProcessMapEvent()
	{		
		// Runs on the map timer thread. The list is scanned under the lock, and the last present
		// server whose flag is set is chosen.
		ServerInfo aMapServer = null;
		synchronized(this)
		{
			for(ServerInfo aServer : m_ServerList)
			{
				// Later matches overwrite earlier ones, so when several servers are flagged, the
				// one nearest the end of the list opens first.
				if((aServer.iStatus == 1) && (aServer.iMapShareFlag == 1))
					aMapServer = aServer;
			}
		}
		
		//The modal dialog is opened outside the lock, so that packets are processed while it is open.
		if(aMapServer != null)
		{
			// The constructor returns only after the modal dialog closes, so this timer thread is
			// busy and the flag stays 1 until then; no second dialog opens meanwhile.
			aMapServer.mapDialog = new MapNASSambaSharesDlg(aMapServer);
			aMapServer.iMapShareFlag = 0;
		}
	}
	
	/**
	 * Called with a device IP. It flags only the first present, unflagged server whose IP matches
	 * case-insensitively, and does nothing for an empty IP or when nothing matches; the map timer
	 * acts on the flag within about a second.
	 */
	public synchronized void SetSambaShareMapFlag(String sIPAddress)
	{		
		if(sIPAddress.length() > 0)
		{
			for(ServerInfo aServer : m_ServerList)
			{
				if((aServer.iStatus == 1) && (aServer.iMapShareFlag == 0)
				&& (aServer.sIPAddress.equalsIgnoreCase(sIPAddress)))
				{
					aServer.iMapShareFlag = 1;
					return;
				}
			}
		}
	}
	
	public String getAppletInfo()
	{			
		return "NAS Detection Engine ?2006 Example Corp.";
	}
	
	/**
	 * Sends m_iNotificationCount copies of the search to the group from the search socket; an
	 * IOException from send goes to the caller.
	 */
	protected void NASDiscoverySendSearchRequest() throws IOException, InterruptedException
	{			
		// Send the search request to the NAS multicast group		
        DatagramPacket sendPkt = new DatagramPacket(m_sSearchRequest.getBytes(), m_sSearchRequest.length(), m_InetMCastAddr, m_iGroupPort); 
        // With a count of 2, both copies go out back to back with no delay.
        for (int c = 0; c < m_iNotificationCount; c++) 
        {            
            m_SocketSearchRxTx.send(sendPkt);            
        } 
	}
	
	/**
	 * Synchronized so the two receive threads never update the list at once, and the map timer and
	 * SetSambaShareMapFlag see it in a consistent state.
	 */
	protected synchronized void NASDiscoveryProcessPacket(DatagramPacket recv)
	    throws IOException
	{	       
		int i;
        int iMCastMsgLen;        
        String[] lines = null;
        String sMsg = null;
        String sLowerCase = null;
        String sNNT = "";
        String sUpgradeStatus = "";
        String sType = "";
        // A fresh record for each packet, with empty strings instead of null so later comparisons
        // and length checks never meet null.
        ServerInfo aServer = new ServerInfo();		    
		aServer.sIPAddress = "";
		aServer.iStatus = 1;	//Discovered.
        aServer.iMapShareFlag = 0;		//Disable map.
		aServer.sMACAddress = "";
		aServer.sFriendlyName = "";
		aServer.sFirmwareVersion = "";
		aServer.sConfigLocation = "";
		
		iMCastMsgLen = recv.getLength();		                                                
		// Only the received length is decoded, using the platform default charset.
		sMsg = new String(recv.getData(), 0, iMCastMsgLen);
		
		//Validate that the packet is for us.
		if(!sMsg.startsWith("HTTP/1.1 200 OK") && !sMsg.startsWith("NASNOTIFY"))
			return;
                
        // Splits on CRLF; header names are matched case-insensitively, and each value is cut at a
        // fixed offset: name length plus a colon and one space.
        lines = sMsg.split("\r\n");
        
        // find the LOCATION, FirmwareVersion, MacAddress, FriendlyName and NNT headers
        for (i = 0; i < lines.length; ++i) 
        {
            sLowerCase = lines[i].toLowerCase();
            if(sLowerCase.startsWith("location:")) 
            {
                aServer.sConfigLocation = lines[i].substring(10);
                
                URL url = new URL(aServer.sConfigLocation);                      
                aServer.sIPAddress = url.getHost();
            }
            else if(sLowerCase.startsWith("firmwareversion:"))
            {
            	aServer.sFirmwareVersion = lines[i].substring(17);
            }
            else if(sLowerCase.startsWith("macaddress:")) 
            {
                aServer.sMACAddress = lines[i].substring(12);
            }            
            else if(sLowerCase.startsWith("friendlyname:")) 
            {
                aServer.sFriendlyName = lines[i].substring(14);
            }
            else if(sLowerCase.startsWith("nnt:"))
            {
                sNNT = lines[i].substring(5);                
            }
            else
            {
                continue;
            }            	                            
        }

        //MACAddr shall not be empty.
        if(aServer.sMACAddress.length() > 0) 
        {
        	// Packets without a MAC address are dropped because the MAC is the list key. A packet
        	// with an NNT header is a notification; one without it is a search reply.
        	if(sNNT.length() > 0)
        	{
        		sType = "NOTIFY";
        		
        		// NNT values are compared with their surrounding quotes; any other value, apart
        		// from an upgrade status, keeps status 1.
        		if(sNNT.equalsIgnoreCase("\"nas:alive\""))
        			aServer.iStatus = 1;	//Discovered.
        		else if(sNNT.equalsIgnoreCase("\"nas:byebye\""))
        			aServer.iStatus = 0;	//Removed.
        		else if(sNNT.startsWith("nas:upgradestatus=", 1))
        		{
        			i = sNNT.indexOf("=");        			
        			// For the value "nas:upgradestatus=upload: 45%", the text between the first =
        			// and the closing quote is upload: 45%, which becomes Uploading: 45%.
        			sUpgradeStatus = sNNT.substring(i+1, sNNT.length()-1);       			
        			if(sUpgradeStatus.startsWith("upload"))
        				sUpgradeStatus = "Uploading: " + sUpgradeStatus.substring( sUpgradeStatus.indexOf(": ") + 2, sUpgradeStatus.length() );
        			else if(sUpgradeStatus.startsWith("extract"))
        			{
        				sUpgradeStatus = "Upgrading: Extracting Firmware";
        			}
        			else if(sUpgradeStatus.startsWith("install"))
        			{
        				// Keeps only the text after the first /, so a value of install/rootfs is
        				// reported as Upgrading: Installing rootfs.
        				sUpgradeStatus = "Upgrading: Installing " + sUpgradeStatus.substring( sUpgradeStatus.indexOf("/") + 1, sUpgradeStatus.length() );
        			}
        			else if(sUpgradeStatus.startsWith("reboot_nas"))
        			{
        				sUpgradeStatus = "Upgrading: Done. Rebooting...";
        			}        				
        				
        			// An unrecognised prefix is reported as-is; only an empty status falls through
        			// to the list update as a notification.
        			if(sUpgradeStatus.length() > 0)
        			{
        				UpdateNASFirmwareUpgradeStatus(aServer.sMACAddress, sUpgradeStatus);
        				// Upgrade progress never touches the device list.
        				return;
        			}
        		}
        	}
        	else
        		sType = "RESPONSE";
        		
        	//Add the server to list
        	NASDiscoveryProcessServerList(sType, aServer);
        }        
	}
	
	/**
	 * Runs under the lock taken by NASDiscoveryProcessPacket. A known MAC is updated in place,
	 * keeping its map flag and dialog; the page is then told, and a sound plays only when
	 * isStatusChanged found a difference: the added sound for status 1, otherwise the removed
	 * sound. An unknown MAC is added only with status 1, so a byebye from it is ignored.
	 */
	protected void NASDiscoveryProcessServerList(String sEventType, ServerInfo aServer) throws IOException
	{		
	    int iMACFound = 0;
	    boolean bStatusChanged = false;
	    	    	
	    for(ServerInfo sInfo : m_ServerList)
	    {
	        if(sInfo.sMACAddress.equalsIgnoreCase(aServer.sMACAddress))
	        {
	            // Compared before the fields are overwritten; afterwards both records would match.
	            bStatusChanged =  isStatusChanged(sInfo, aServer);
	            sInfo.sIPAddress = aServer.sIPAddress;
	            sInfo.sConfigLocation = aServer.sConfigLocation;
	            sInfo.sFirmwareVersion = aServer.sFirmwareVersion;
	            sInfo.sMACAddress = aServer.sMACAddress;
	            sInfo.sFriendlyName = aServer.sFriendlyName;
	            
	            //Update the NAS discovery status.
	            sInfo.iStatus = aServer.iStatus;
	            	                
	            iMACFound = 1;	     
	            break;
	        }                            
	    }	                        	    
	    
	    if((iMACFound == 0) && (aServer.iStatus == 1))
	    {
	        m_ServerList.add(aServer);
	        AddServerToHTML(aServer);
	        PlayNASNotificationSound(1); //Discovered
	    }
	    else if(iMACFound == 1)
	    {
	    	UpdateServerToHTML(sEventType, aServer);
	    	if(bStatusChanged)
	    		PlayNASNotificationSound(aServer.iStatus);
	    }	    
	}
	
	/**
	 * Derives a directory from where this class file was loaded. Inside a jar the path looks like
	 * file:/C:/app/lib/x.jar!/NASDiscovery.class; cutting at the last / and then stripping file:/
	 * and the jar name gives C:/app/lib. A loose class at /C:/app/classes/NASDiscovery.class gives
	 * /C:/app, the parent of its folder.
	 */
	protected String getPWDirName()
    {
        String sSimpleName = "";
        String sClassFile = "";
        String sRet = "";
        
        String strClassName = this.getClass().getName();
        sSimpleName = strClassName.substring( strClassName.lastIndexOf(".") + 1, strClassName.length() );
        sClassFile = sSimpleName + ".class";
        
        sRet = this.getClass().getResource(sClassFile).getPath();
        
        try
        {
        	// Decoding turns escapes such as %20 back into spaces before the path is cut.
        	sRet = URLDecoder.decode(sRet, "UTF-8");
        }
        catch(UnsupportedEncodingException e){}
        
        sRet = sRet.substring(0, sRet.lastIndexOf("/"));
        if(sRet.startsWith("file:/"))
            sRet = sRet.substring(6, sRet.lastIndexOf("/"));
        else if(sRet.startsWith("/"))
            sRet = sRet.substring(0, sRet.lastIndexOf("/"));
        
        return sRet; 
    }
	
	//1 - Discovered, 0 - Removed
	protected synchronized void PlayNASNotificationSound(int iEvent)
	{		
		// The clip is loaded from the applet's code base on every call: nasadded.wav for 1 and
		// nasremoved.wav for any other value.
		if(iEvent == 1)
			m_audioClip = getAudioClip(this.getCodeBase(), "nasadded.wav");
		else
			m_audioClip = getAudioClip(this.getCodeBase(), "nasremoved.wav");
		
		m_audioClip.play();		
	}
	
	/**
	 * Checks status, then IP, friendly name, firmware and config location, comparing the strings
	 * case-insensitively; MAC is not compared because it is the lookup key.
	 */
	protected boolean isStatusChanged(ServerInfo aRef, ServerInfo aServer)
	{
		//Check for change in Discovery Status
		if(aRef.iStatus != aServer.iStatus)
			return true;
		
		//Check for change in IP.
		if(aRef.sIPAddress.equalsIgnoreCase(aServer.sIPAddress) == false)
			return true;
		
		//Name Change.
		if(aRef.sFriendlyName.equalsIgnoreCase(aServer.sFriendlyName) == false)
			return true;
		
		//Firmware Version Change.
		if(aRef.sFirmwareVersion.equalsIgnoreCase(aServer.sFirmwareVersion) == false)
			return true;
		
		//Config Location Change.
		if(aRef.sConfigLocation.equalsIgnoreCase(aServer.sConfigLocation) == false)
			return true;
		else
			return false;
	}

	/**
	 * Applies the platform's native look and feel to the Swing dialog; on failure the default
	 * stays in place.
	 */
	private void initLookAndFeel()
	{
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e){}
	}
	
}
