// Stand-in for the embedded controller that serves TimeSet: a plain Modbus TCP
// server on 127.0.0.1, port 502 unless given another, holding the controller's
// objects as ../shared/DEVICE.md lists them and a clock that runs on from this
// machine's local time. It sets no system clock, asks no NTP server and applies
// no DST rule: it keeps what is written to it.
package device;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Controller {
	
	private static final Map< Integer, String > objects = new HashMap<>();
	
	// the device clock less this machine's
	private static Duration offset = Duration.ZERO;
	
	public static void main( String[] args ) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt( args[ 0 ] ) : 502;
		String[] first = { "0", "pool.ntp.org", "-6", "1", "0", "2", "SUN2", "2", "10", "SUN1", "2" };
		
		for ( int obj = 65296; obj <= 65319; obj++ ) {
			objects.put( obj, obj - 65296 < first.length ? first[ obj - 65296 ] : "" );
		}
		
		ServerSocket server = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
		System.out.println( "controller stand-in listening on 127.0.0.1:" + port );
		
		while ( true ) {
			Socket socket = server.accept();
			new Thread( () -> serve( socket ) ).start();
		}
	}
	
	private static void serve( Socket socket )
	{
		String peer = socket.getRemoteSocketAddress().toString();
		System.out.println( "connected " + peer );
		
		try ( socket ) {
			DataInputStream in = new DataInputStream( socket.getInputStream() );
			DataOutputStream out = new DataOutputStream( new BufferedOutputStream( socket.getOutputStream() ) );
			
			while ( true ) {
				int transaction = in.readUnsignedShort();
				int protocol = in.readUnsignedShort();
				byte[] pdu = new byte[ in.readUnsignedShort() - 1 ];
				int unit = in.readUnsignedByte();
				in.readFully( pdu );
				
				byte[] answer = answer( pdu );
				out.writeShort( transaction );
				out.writeShort( protocol );
				out.writeShort( answer.length + 1 );
				out.writeByte( unit );
				out.write( answer );
				out.flush();
			}
		}
		catch ( IOException e ) {
		}
		
		System.out.println( "closed " + peer );
	}
	
	private static synchronized byte[] answer( byte[] pdu )
	{
		if ( pdu[ 0 ] != 0x41 && pdu[ 0 ] != 0x42 ) {
			return new byte[] { ( byte ) ( pdu[ 0 ] | 0x80 ), 1 };
		}
		
		int obj = ( ( pdu[ 1 ] & 0xFF ) << 8 ) | ( pdu[ 2 ] & 0xFF );
		
		if ( ! objects.containsKey( obj ) ) {
			return new byte[] { ( byte ) ( pdu[ 0 ] | 0x80 ), 2 };
		}
		
		if ( pdu[ 0 ] == 0x41 ) {
			byte[] text = read( obj ).getBytes( StandardCharsets.US_ASCII );
			byte[] answer = new byte[ 2 + text.length ];
			
			answer[ 0 ] = 0x41;
			answer[ 1 ] = ( byte ) text.length;
			System.arraycopy( text, 0, answer, 2, text.length );
			return answer;
		}
		
		String val = new String( pdu, 4, pdu[ 3 ] & 0xFF, StandardCharsets.US_ASCII );
		objects.put( obj, val );
		
		if ( obj == 65317 && val.equals( "1" ) ) {
			LocalDateTime set = LocalDateTime.of( number( 65312 ) + 1900, number( 65311 ) + 1, number( 65310 ),
					number( 65309 ), number( 65308 ), number( 65307 ) );
			offset = Duration.between( ZonedDateTime.now(), set.atZone( ZoneId.systemDefault() ) );
		}
		
		return Arrays.copyOf( pdu, 3 );
	}
	
	private static int number( int obj )
	{
		return Integer.parseInt( objects.get( obj ) );
	}
	
	// the objects 65307-65316 are the running clock as C's struct tm
	private static String read( int obj )
	{
		if ( obj < 65307 || obj > 65316 ) {
			return objects.get( obj );
		}
		
		ZonedDateTime t = ZonedDateTime.now().plus( offset );
		int[] tm = { t.getSecond(), t.getMinute(), t.getHour(), t.getDayOfMonth(), t.getMonthValue() - 1,
				t.getYear() - 1900, t.getDayOfWeek().getValue() % 7, t.getDayOfYear() - 1,
				t.getZone().getRules().isDaylightSavings( t.toInstant() ) ? 1 : 0, t.getOffset().getTotalSeconds() };
		
		return Integer.toString( tm[ obj - 65307 ] );
	}
}
