package modbus;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class mod {
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// Modbus TCP client for the controller's numbered objects: function 0x41
	// reads an object as text, 0x42 writes one.
	//
	////////////////////////////////////////////////////////////////////////////////
	
	public static class device {
		
		private static final int READ_OBJ = 0x41;
		private static final int WRITE_OBJ = 0x42;
		
		private Socket socket;
		private DataInputStream in;
		private DataOutputStream out;
		private int transaction = 0;
		
		public boolean IsConnected()
		{
			return socket != null && ! socket.isClosed();
		}
		
		// timeout in seconds, for the connect and for each answer
		public void Connect( String host, int port, int timeout )
		{
			socket = new Socket();
			
			try {
				socket.connect( new InetSocketAddress( host, port ), timeout * 1000 );
				socket.setSoTimeout( timeout * 1000 );
				in = new DataInputStream( socket.getInputStream() );
				out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
			}
			catch ( IOException e ) {
				// A failed connect is not thrown. The socket is closed instead, so callers learn
				// of the failure only from IsConnected().
				Disconnect();
			}
		}
		
		public void Disconnect()
		{
			try {
				if ( socket != null ) {
					socket.close();
				}
			}
			catch ( IOException e ) {
			}
		}
		
		public String ReadObjStr( int unit, int obj ) throws IOException
		{
			// The request is the function code, then the object number high byte first, so 65307
			// goes out as 0xFF 0x1B.
			byte[] answer = request( unit, new byte[] { READ_OBJ, ( byte ) ( obj >> 8 ), ( byte ) obj } );
			
			// The answer holds the function code, a one-byte text length, then the text.
			return new String( answer, 2, answer[ 1 ] & 0xFF, StandardCharsets.US_ASCII );
		}
		
		public void WriteObj( int unit, int obj, String val ) throws IOException
		{
			// Characters outside ASCII are sent as '?'.
			byte[] text = val.getBytes( StandardCharsets.US_ASCII );
			byte[] pdu = new byte[ 4 + text.length ];
			
			pdu[ 0 ] = WRITE_OBJ;
			pdu[ 1 ] = ( byte ) ( obj >> 8 );
			pdu[ 2 ] = ( byte ) obj;
			// The length takes one byte, the same layout the read answer uses.
			pdu[ 3 ] = ( byte ) text.length;
			System.arraycopy( text, 0, pdu, 4, text.length );
			
			request( unit, pdu );
		}
		
		public void WriteObj( int unit, int obj, int val ) throws IOException
		{
			WriteObj( unit, obj, Integer.toString( val ) );
		}
		
		// sends one request and returns the answer after its MBAP header; the
		// applet polls from its own thread while the user's writes come from
		// the event thread, so one request at a time
		private synchronized byte[] request( int unit, byte[] pdu ) throws IOException
		{
			// Transaction ids run 1 to 65535, then 0, within the header's 16 bits. The answer is
			// matched against this one.
			transaction = ( transaction + 1 ) & 0xFFFF;
			
			out.writeShort( transaction );
			out.writeShort( 0 );
			// The MBAP length counts the unit byte as well as the PDU.
			out.writeShort( pdu.length + 1 );
			out.writeByte( unit );
			out.write( pdu );
			out.flush();
			
			int id;
			byte[] answer;
			
			// an answer to an earlier request, come after that one timed out, is passed over
			do {
				id = in.readUnsignedShort();
				in.readUnsignedShort();
				// The read length is one less than the header's, because that length counts the
				// unit byte.
				answer = new byte[ in.readUnsignedShort() - 1 ];
				in.readUnsignedByte();
				in.readFully( answer );
			} while ( id != transaction );
			
			// A device exception comes back with the function's high bit set (0x41 as 0xC1) and
			// the exception code in the next byte.
			if ( answer[ 0 ] != pdu[ 0 ] ) {
				throw new IOException( "device exception " + answer[ 1 ] + " for function " + pdu[ 0 ] );
			}
			
			return answer;
		}
	}
}
