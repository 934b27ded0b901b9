/*
 * Works out which serial port the attached board is on, with a different method for each operating
 * system. The constructor classifies os.name once, and getPortName and getPortArg dispatch on that
 * code on every call. On Windows, an external PortSearch.exe is run and its first output line is
 * taken. If that line reports an exception, the previous port is reused while RXTX still lists it;
 * otherwise the user picks a COM port in a dialog. On Linux, ls and file are run on
 * /dev/serial/by-id, and on Mac a fixed device name is used.
 */
package boardmanager;

import gnu.io.CommPortIdentifier;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class PortManager
{
	private final boolean DEBUG = false;
	
	public final static int WIN = 0;
	public final static int MAC = 1;
	public final static int LINUX = 2;
	/**
	 * Created eagerly when the class loads, so the OS check runs once per JVM.
	 */
	private static PortManager instance = new PortManager();
	/**
	 * Only the Windows path reads or writes this field; it keeps the previous result so that a
	 * failed search can fall back to it.
	 */
	private String lastFoundPort;

	/**
	 * Stays -1 when os.name matches none of the checks, and then both public getters return "".
	 */
	private int OSCode = -1;
	
	private PortManager()
	{
		String osName = System.getProperty("os.name");
		if(osName.indexOf("Windows") >= 0)
			OSCode = WIN;
		else if(osName.indexOf("Linux") >= 0)
			OSCode = LINUX;
		else if(osName.indexOf("Mac") >= 0)
			OSCode = MAC;
	}
	
	public static PortManager getInstance()
	{
		return instance;
	}

	/**
	 * Each call runs detection again, which may start processes or show a dialog. On Mac and Linux
	 * "/dev/" is prefixed even when the lookup gave "", which yields "/dev/".
	 */
	public String getPortName()
	{
		String port = "";
		switch(OSCode)
		{
		case WIN:
			port = getWinPort();
			break;
		case MAC:
			port = "/dev/" + getMacPort();
			break;
		case LINUX:
			port = "/dev/" + getLinuxPort();
			break;
		}
		return port;
	}
	
	public String getPortArg()
	{
		String port = "";
		switch(OSCode)
		{
		case WIN:
			// The Java literal is the Win32 device-namespace prefix \\.\, so COM3 becomes
			// \\.\COM3; the other systems get the same value as getPortName.
			port = "\\\\.\\" + getWinPort();
			break;
		case MAC:
			port = "/dev/" + getMacPort();
			break;
		case LINUX:
			port = "/dev/" + getLinuxPort();
			break;
		}
		
		return port;
	}
	
	private String getWinPort()
	{
		String portName;
		ProcessBuilder pb = new ProcessBuilder("PortSearch.exe");
		pb.redirectErrorStream(true);
		
		try
		{
			Process p = pb.start();		//プロセスの開始
			BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			try
			{
				// Only the first output line is used, e.g. "COM3". An empty output or a failed
				// start gives "", skips the fallback below, and that "" is still stored in
				// lastFoundPort.
				portName = br.readLine();
			}
			finally
			{
				br.close();
			}
			p.waitFor();				//プロセスの終了を待つ
			if(portName == null)
			{
				portName = "";
			}
		}
		catch (IOException e)
		{
			portName = "";
		}
		catch (InterruptedException e)
		{
			portName = "";
		}
	
		if(portName.contains("Exception"))//PortSearch.exe が例外を出力したとき
		{
			portName = null;
			if(lastFoundPort != null)//前回ポートが見つかっていたとき
			{
				// The previous port is reused only if RXTX still enumerates a port with exactly
				// that name.
				Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
				while(ports.hasMoreElements())
				{
					CommPortIdentifier elm = ports.nextElement();
					if(elm.getName().equals(lastFoundPort))
					{
						portName = lastFoundPort;
						break;
					}
				}
				if(portName == null)//前回ポートが消えていたとき
				{
					portName = checkSerialPort();
				}
			}
			else//前回ポートが見つかっていないとき
			{
				portName = checkSerialPort();
			}
		}
		lastFoundPort = portName;
		return portName;
	}

	private String getMacPort()
	{
		return "cu.usbserial";
	}
	
	/**
	 * Picks the /dev/serial/by-id entry containing "Prolific", then reads its link target with
	 * `file` to get the ttyUSB name. Returns "" if ls fails, nothing matches, or `file` fails or
	 * shows no ttyUSB.
	 */
	private String getLinuxPort()
	{
		String portName = "";
		
		ProcessBuilder pb = new ProcessBuilder("ls","/dev/serial/by-id/");
		pb.redirectErrorStream(true);
		
		String arg = null;
		try
		{
			Process p = pb.start();
			arg = checkCommandResult_ls(p.getInputStream());
			p.waitFor();
		}
		catch (IOException e)
		{
			portName = "";
		}
		catch (InterruptedException e)
		{
			portName = "";
		}
		
		if(arg == null)
			return "";
		
		pb = new ProcessBuilder("file", arg);
		try
		{
			Process p = pb.start();
			portName = checkCommandResult_file(p.getInputStream());
			p.waitFor();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		
		return portName;
	}
	
	private String checkCommandResult_ls(InputStream is)
	throws IOException
	{
		String arg = null;
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try
		{
			for (String line; (line = br.readLine()) != null;)
			{
				// Every matching line overwrites arg, so the last matching entry in ls order wins;
				// null means no line matched.
				if(line.contains("Prolific"))
				{
					arg = "/dev/serial/by-id/" + line;
				}
			}
		}
		finally
		{
			br.close();
		}
		return arg;
	}
	
	private String checkCommandResult_file(InputStream is)
	throws IOException
	{
		String portName = "";
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		
		try
		{
			for (String line; (line = br.readLine()) != null;)
			{
				Matcher m = Pattern.compile("ttyUSB[0-9][0-9]*").matcher(line);
				// Keeps the last ttyUSB-plus-digits match across all lines, e.g. ttyUSB0 from a
				// line ending in ../../ttyUSB0, or "" if nothing matched.
				while(m.find())
				{
					portName = m.group();
				}
			}
		}
		finally
		{
			br.close();
		}
		return portName;
	}
	
	
	private String findAttachedTty(InputStream is) 
	throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		try
		{
			String lastLine = "";
			for (String line; (line = br.readLine()) != null;)
			{
				if(line.contains("pl2303") && line.contains("attached") && line.contains("tty"))
				{
					lastLine = line;
				}
			}
			
			// Splits the last qualifying line on single spaces and returns the first token
			// containing tty, or "" when no line qualified.
			String[] token = lastLine.split(" ");
			for(int i=0; i<token.length; i++)
			{
				if(token[i].contains("tty"))
				{
					return token[i];
				}
			}		

			return "";
		}
		finally
		{
			br.close();
		}
	}
	
	String checkSerialPort()
	{
		Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
		ArrayList<String> strPort = new ArrayList<String>();
		
		while(ports.hasMoreElements())
		{
			CommPortIdentifier elm = ports.nextElement();
			// Only names containing COM are offered, so when no such name exists the warning below
			// is shown and "" is returned.
			if(elm.getName().contains("COM"))
			{
				strPort.add(elm.getName());
			}
		}
		
		if(strPort.size() > 0)
		{
			JComboBox jcb = new JComboBox();
			jcb.setModel(new DefaultComboBoxModel(strPort.toArray()));
			JOptionPane jop = new JOptionPane(jcb, JOptionPane.PLAIN_MESSAGE);
			JDialog jd = jop.createDialog("ポートの選択");
			jd.setAlwaysOnTop(true);
			// The dialog from createDialog is modal, so this call blocks until it closes. The
			// combo box preselects its first entry, so a selection is read whichever way the
			// dialog was closed.
			jd.setVisible(true);
			
			String s = (String) jcb.getSelectedItem();
			jd.dispose();
			
			if(s != null && s.length() > 0)
			{
				return s;
			}
		}
		else
		{
			JOptionPane.showMessageDialog(null ,"有効なポートが見つかりませんでした。", "", JOptionPane.WARNING_MESSAGE);
		}
		
		return "";
	}
}
