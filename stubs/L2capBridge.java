/*
 * Registers itself for the btl2cap scheme when MicroEmulator loads the extension; every open form
 * funnels into the three-argument one, while the stream openers pass names to BlueCove unchanged
 * and so add no TransmitMTU.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

import com.intel.bluetooth.MicroeditionConnector;

/*
 * Stand-in for the phone's own Bluetooth connections: a MicroEmulator extension (loaded with
 * --impl L2capBridge) that gives MicroEmulator's Connector the btl2cap scheme and hands it to
 * BlueCove. A server URL that names no TransmitMTU gets one, which BlueCove's emulated radio
 * needs to send.
 */
public class L2capBridge implements ImplementationInitialization, ConnectorDelegate
{
	static final String SCHEME = "btl2cap";
	static final String SERVER = "btl2cap://localhost:";
	static final String MTU = ";TransmitMTU=672";

	public void registerImplementation(Map parameters)
	{
		ImplFactory.registerGCF(SCHEME, this);
	}

	public void notifyMIDletStart()
	{
	}

	public void notifyMIDletDestroyed()
	{
	}

	public Connection open(String name) throws IOException
	{
		return open(name, Connector.READ_WRITE, false);
	}

	public Connection open(String name, int mode) throws IOException
	{
		return open(name, mode, false);
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException
	{
		if (name.startsWith(SERVER) && name.indexOf("TransmitMTU") < 0)
			name += MTU;
		return MicroeditionConnector.open(name, mode, timeouts);
	}

	public DataInputStream openDataInputStream(String name) throws IOException
	{
		return MicroeditionConnector.openDataInputStream(name);
	}

	public DataOutputStream openDataOutputStream(String name) throws IOException
	{
		return MicroeditionConnector.openDataOutputStream(name);
	}

	public InputStream openInputStream(String name) throws IOException
	{
		return MicroeditionConnector.openInputStream(name);
	}

	public OutputStream openOutputStream(String name) throws IOException
	{
		return MicroeditionConnector.openOutputStream(name);
	}
}
