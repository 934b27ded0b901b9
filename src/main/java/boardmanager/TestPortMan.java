/*
 * Prints the port PortManager detects on this machine, as a manual check.
 */
package boardmanager;

public class TestPortMan
{
    public static void main(String[] args)
    {
    	PortManager port = PortManager.getInstance();
    	String pname = port.getPortName();
    	System.out.println("Port Name: " + pname);
    }
}
