/*
 * Wraps PortManager with a cache: the port returned last time is reused while RXTX still lists it.
 * Otherwise a fresh search runs, and an empty result or any exception becomes null.
 */
package boardmanager;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;

public class PortManager2
{
	private String lastOpenedPort;

	public String getStuduinoPort()
	{
		String comPortName = null;
		
		if(lastOpenedPort != null)
		{
			Enumeration<CommPortIdentifier> ports = CommPortIdentifier.getPortIdentifiers();
			while(ports.hasMoreElements())
			{
				CommPortIdentifier elm = ports.nextElement();
				if(elm.getName().equals(lastOpenedPort))
				{
					comPortName = lastOpenedPort;
					break;
				}
			}
		}
		if(comPortName == null)//前回のポートが使えない場合
		{
			try
			{
				comPortName = searchStuduino();
			}
			catch (Exception e)
			{
				// ここでは何もせず、次の行でnullがかえされる。
			}
		}
		// A null result is cached too, so the next call searches again.
		lastOpenedPort = comPortName;
		return comPortName;
	}
	
	
	
	private String searchStuduino()
	{
		String comPortName;
		PortManager port = PortManager.getInstance();
		comPortName = port.getPortName();
		if(comPortName != null && comPortName.isEmpty())	//ポートが見つからなかったとき
		{
			comPortName = null;
		}
		return comPortName;
	}
	
}
