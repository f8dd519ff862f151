package timeset;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import modbus.mod;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Drives TimeSet as its host does (constructor, stub, init(), the components' own
// listeners, destroy()) against the controller stand-in on 127.0.0.1:502.
public class TimeSetTest {
	
	/**
	 * Names of TimeSet's private fields, looked up by reflection; shown() returns their values in
	 * this order.
	 */
	static final String[] TIME = { "EbxYear", "CbxMonth", "CbxDay", "CbxHour", "CbxMinute" };
	
	// the form's NTP and DST fields, in the order of the objects 65296-65306
	static final String[] NTP_DST = { "CbxNtpEnabled", "EbxNtpServer", "CbxNtpTimezone", "EbxNtpRefresh",
			"CbxDstEnabled", "CbxDstOnMon", "CbxDstOnDom", "CbxDstOnHr", "CbxDstOffMon", "CbxDstOffDom", "CbxDstOffHr" };
	/**
	 * These two arrays describe the same settings, once as object text and once as form items.
	 * Startup must turn the first into the second, and the update button the second into the
	 * first. Months are 0-based here, so "3" pairs with April and "8" with September.
	 */
	static final String[] NTP_DST_OBJECTS = { "1", "time.example.org", "5.5", "7", "1", "3", "MON3", "4", "8", "SAT4", "23" };
	static final Object[] NTP_DST_FORM = { TimeSet.Enable.ENABLED, "time.example.org", TimeSet.TimeZone.UTCP0530, "7",
			TimeSet.Enable.ENABLED, TimeSet.Month.April, TimeSet.DayOfMonth.MON3, TimeSet.HourOfDay.A04,
			TimeSet.Month.September, TimeSet.DayOfMonth.SAT4, TimeSet.HourOfDay.P11 };
	
	/**
	 * process and controller last for the whole class. deviceFailureFallsBackToDefaults replaces
	 * both for a while.
	 */
	static Process process;
	/**
	 * StringBuffer, because the reader thread appends to it while test threads search it.
	 */
	static StringBuffer log = new StringBuffer();
	static mod.device controller = new mod.device();
	
	@BeforeClass
	public static void startController() throws Exception
	{
		// Without this offset, a restart would find the previous run's "listening" and "connected"
		// lines and go on at once.
		int mark = log.length();
		// redirectErrorStream lets the single reader thread drain stderr as well as stdout.
		process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", "target/classes", "device.Controller" )
				.redirectErrorStream( true ).start();
		Scanner out = new Scanner( process.getInputStream() );
		new Thread( () -> {
			while ( out.hasNextLine() ) {
				log.append( out.nextLine() ).append( '\n' );
			}
		} ).start();
		// Connect is only tried after the server has said it listens. Otherwise the connect could
		// fail, and Connect drops the failure silently, leaving IsConnected() false.
		await( () -> log.indexOf( "listening", mark ) >= 0 );
		controller.Connect( "127.0.0.1", 502, 3 );
		// Waits until the server has accepted this connection before any test runs.
		await( () -> log.indexOf( "connected", mark ) >= 0 );
	}
	
	@AfterClass
	public static void stopController() throws Exception
	{
		controller.Disconnect();
		// waitFor makes a following startController wait until the old server process has ended,
		// so the two do not overlap on port 502.
		process.destroy();
		process.waitFor();
	}
	
	/**
	 * Polls every 100 ms, 50 times, about 5 s, and returns quietly on timeout. Callers that depend
	 * on the condition assert it afterwards.
	 */
	static void await( BooleanSupplier done ) throws InterruptedException
	{
		for ( int i = 0; i < 50 && ! done.getAsBoolean(); i++ ) {
			Thread.sleep( 100 );
		}
	}
	
	/**
	 * Fills consecutive objects on unit 1. For example, write(65296, 11 values) covers 65296 to
	 * 65306.
	 */
	static void write( int obj, String... values ) throws IOException
	{
		for ( int i = 0; i < values.length; i++ ) {
			controller.WriteObj( 1, obj + i, values[ i ] );
		}
	}
	
	// sets the device clock the way TimeSet does: sec, min, hour, mday, mon (0-11), years since 1900
	static void setDeviceTime( String... tm ) throws IOException
	{
		// The clock values must be in place before 65317 is set to "1", because the Controller
		// reads 65307-65312 at that moment to reset its clock.
		write( 65307, tm );
		write( 65317, "1" );
	}
	
	static String[] read( int obj, int count ) throws IOException
	{
		String[] values = new String[ count ];
		
		for ( int i = 0; i < count; i++ ) {
			values[ i ] = controller.ReadObjStr( 1, obj + i );
		}
		return values;
	}
	
	static TimeSet launch() throws Exception
	{
		URL codeBase = new File( "." ).toURI().toURL();
		TimeSet applet = new TimeSet();
		
		// The applet gets no parameters and a null AppletContext. init() is called directly
		// afterwards, as a host would call it.
		applet.setStub( new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter( String name ) { return null; }
			public AppletContext getAppletContext() { return null; }
			public void appletResize( int width, int height ) { }
		} );
		applet.init();
		return applet;
	}
	
	// the device at 2030-06-15 10:20:00
	static TimeSet start() throws Exception
	{
		// 130 + 1900 gives 2030, and the 0-based month 5 is June.
		setDeviceTime( "0", "20", "10", "15", "5", "130" );
		return launch();
	}
	
	/**
	 * The unchecked cast is only checked where the caller assigns the result. A wrong field type
	 * fails there with ClassCastException.
	 */
	@SuppressWarnings( "unchecked" )
	static < T > T field( TimeSet applet, String name ) throws Exception
	{
		Field f = TimeSet.class.getDeclaredField( name );
		f.setAccessible( true );
		return ( T ) f.get( applet );
	}
	
	static String[] shown( TimeSet applet, String... names ) throws Exception
	{
		String[] values = new String[ names.length ];
		
		for ( int i = 0; i < names.length; i++ ) {
			Object c = field( applet, names[ i ] );
			// Combo items are compared through String.valueOf, so enum items match their
			// toString(), and an empty selection gives "null".
			values[ i ] = c instanceof JTextField ? ( ( JTextField ) c ).getText() : String.valueOf( ( ( JComboBox< ? > ) c ).getSelectedItem() );
		}
		return values;
	}
	
	static void set( TimeSet applet, String[] names, Object... values ) throws Exception
	{
		// Loops over values, not names, so fewer values set only the first fields. For example,
		// set(applet, TIME, "") empties only the year.
		for ( int i = 0; i < values.length; i++ ) {
			Object c = field( applet, names[ i ] );
			
			if ( c instanceof JTextField ) {
				( ( JTextField ) c ).setText( ( String ) values[ i ] );
			}
			else {
				( ( JComboBox< ? > ) c ).setSelectedItem( values[ i ] );
			}
		}
	}
	
	static void click( TimeSet applet, String name ) throws Exception
	{
		JButton button = field( applet, name );
		// Dispatches only MOUSE_CLICKED, on the calling thread. Swing fires a JButton's
		// ActionListeners on press and release, not on this event, so only listeners that react to
		// clicks see it.
		button.dispatchEvent( new MouseEvent( button, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1 ) );
	}
	
	// types a year and Enter; the field's own key listener takes the Enter
	static void enterYear( TimeSet applet, String year ) throws Exception
	{
		JTextField ebx = field( applet, "EbxYear" );
		ebx.setText( year );
		
		// Each key listener is called directly, with no dispatch or focus needed.
		for ( KeyListener l : ebx.getKeyListeners() ) {
			l.keyTyped( new KeyEvent( ebx, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, '\n' ) );
		}
	}
	
	static int dayQty( TimeSet applet ) throws Exception
	{
		// The item count equals the number of days offered for the selected month and year.
		return ( ( JComboBox< ? > ) field( applet, "CbxDay" ) ).getItemCount();
	}
	
	@Test
	public void startShowsTheDeviceTimeNtpAndDst() throws Exception
	{
		// Written before start(), so init() finds these values.
		write( 65296, NTP_DST_OBJECTS );
		TimeSet applet = start();
		
		assertArrayEquals( new String[] { "2030", "June", "15", "10 AM", "20" }, shown( applet, TIME ) );
		assertArrayEquals( Arrays.stream( NTP_DST_FORM ).map( String::valueOf ).toArray(), shown( applet, NTP_DST ) );
		applet.destroy();
	}
	
	@Test
	public void liveClockFollowsTheDeviceUntilAFieldIsEdited() throws Exception
	{
		TimeSet applet = start();
		JButton manual = field( applet, "BtnManualTimeSet" );
		JComboBox< ? > minute = field( applet, "CbxMinute" );
		boolean[] offEventThread = { false };
		minute.addItemListener( e -> offEventThread[ 0 ] |= ! SwingUtilities.isEventDispatchThread() );
		
		// the year field emptied while it is retyped
		set( applet, TIME, "" );
		// The year stays empty long enough for polls to happen. The live clock must still follow
		// the device afterwards.
		Thread.sleep( 1500 );
		set( applet, TIME, "2030" );
		setDeviceTime( "0", "25", "11", "15", "5", "130" );
		// The device has jumped from 10:20 to 11:25. Waits up to about 5 s for the form to show
		// it.
		await( () -> "25".equals( minute.getSelectedItem() ) );
		assertArrayEquals( new String[] { "2030", "June", "15", "11 AM", "25" }, shown( applet, TIME ) );
		assertFalse( offEventThread[ 0 ] );
		
		set( applet, new String[] { "CbxMinute" }, "40" );
		setDeviceTime( "0", "30", "11", "15", "5", "130" );
		// Long enough for polls to run. The edited minute must survive them, and the manual button
		// must turn red.
		Thread.sleep( 2500 );
		assertEquals( "40", minute.getSelectedItem() );
		assertEquals( Color.RED, manual.getForeground() );
		applet.destroy();
	}
	
	@Test
	public void manualTimeSetSetsTheDeviceClock() throws Exception
	{
		TimeSet applet = start();
		
		set( applet, TIME, "2031", TimeSet.Month.February, "3", TimeSet.HourOfDay.P02, "45" );
		click( applet, "BtnManualTimeSet" );
		
		// Seconds at 65307 are skipped because they keep running. The expected values are 45
		// minutes, hour 14 for 2 PM, day 3, 0-based month 1 for February, and 131 for 2031.
		assertArrayEquals( new String[] { "45", "14", "3", "1", "131" }, read( 65308, 5 ) );
		applet.destroy();
	}
	
	@Test
	public void yearCheckRefusesBadYearsAndSetsFebruary() throws Exception
	{
		TimeSet applet = start();
		
		// The non-numeric year and 1900 are both refused, and the field goes back to 2030.
		enterYear( applet, "abc" );
		assertEquals( "2030", shown( applet, "EbxYear" )[ 0 ] );
		enterYear( applet, "1900" );
		assertEquals( "2030", shown( applet, "EbxYear" )[ 0 ] );
		
		set( applet, new String[] { "CbxMonth" }, TimeSet.Month.February );
		enterYear( applet, "2032" );
		// 2032 is a leap year, so February has 29 days; 2031 has 28.
		assertEquals( 29, dayQty( applet ) );
		enterYear( applet, "2031" );
		assertEquals( 28, dayQty( applet ) );
		applet.destroy();
	}
	
	@Test
	public void monthChangeSetsTheDaysAndKeepsTheDay() throws Exception
	{
		TimeSet applet = start();
		String[] monthDay = { "CbxMonth", "CbxDay" };
		
		set( applet, monthDay, TimeSet.Month.January, "31" );
		assertEquals( 31, dayQty( applet ) );
		set( applet, monthDay, TimeSet.Month.April );
		assertEquals( 30, dayQty( applet ) );
		// Day 31 does not exist in April, so the day falls back to 1. Day 15 exists in February
		// and is kept.
		assertEquals( "1", shown( applet, "CbxDay" )[ 0 ] );
		
		set( applet, monthDay, TimeSet.Month.January, "15" );
		set( applet, monthDay, TimeSet.Month.February );
		assertEquals( "15", shown( applet, "CbxDay" )[ 0 ] );
		applet.destroy();
	}
	
	@Test
	public void updateConfigurationWritesNtpAndDst() throws Exception
	{
		TimeSet applet = start();
		Component year = field( applet, "EbxYear" ), manual = field( applet, "BtnManualTimeSet" );
		String[] blank = new String[ 11 ];
		// The objects are blanked first, so the values read back can only come from the click.
		Arrays.fill( blank, "" );
		write( 65296, blank );
		write( 65318, "", "" );
		
		set( applet, NTP_DST, NTP_DST_FORM );
		click( applet, "BtnUpdateConfig" );
		
		assertArrayEquals( NTP_DST_OBJECTS, read( 65296, 11 ) );
		assertArrayEquals( new String[] { "1", "1" }, read( 65318, 2 ) );
		// With NTP enabled, the year field and the manual button are disabled. Disabling NTP
		// enables them again.
		assertFalse( year.isEnabled() || manual.isEnabled() );
		
		set( applet, new String[] { "CbxNtpEnabled" }, TimeSet.Enable.DISABLED );
		click( applet, "BtnUpdateConfig" );
		assertEquals( "0", controller.ReadObjStr( 1, 65296 ) );
		assertTrue( year.isEnabled() && manual.isEnabled() );
		applet.destroy();
	}
	
	@Test
	public void destroyClosesTheConnection() throws Exception
	{
		int mark = log.length();
		// The shared client connected before mark, so the first "connected" after mark belongs to
		// this applet. The word after it is the peer address.
		TimeSet applet = start();
		await( () -> log.indexOf( "connected", mark ) >= 0 );
		String peer = log.substring( log.indexOf( "connected", mark ) ).split( "\\s+" )[ 1 ];
		
		applet.destroy();
		// The Controller prints "closed" with that address once its connection ends.
		await( () -> log.indexOf( "closed " + peer ) >= 0 );
		assertTrue( log.indexOf( "closed " + peer ) >= 0 );
	}
	
	@Test
	public void tabOrderFollowsInitComponentsAndWraps() throws Exception
	{
		// Never init()ed, so the tab order must already be set by the constructor.
		TimeSet applet = new TimeSet();
		Container pane = applet.getContentPane();
		FocusTraversalPolicy policy = pane.getFocusTraversalPolicy();
		String[] order = { "BtnUpdateConfig", "EbxYear", "CbxMonth", "CbxDay", "CbxHour", "CbxMinute", "BtnManualTimeSet",
				"CbxNtpEnabled", "EbxNtpServer", "CbxNtpTimezone", "EbxNtpRefresh", "CbxDstEnabled", "CbxDstOnMon",
				"CbxDstOnDom", "CbxDstOnHr", "CbxDstOffMon", "CbxDstOffDom", "CbxDstOffHr" };
		
		for ( int i = 0; i < order.length; i++ ) {
			// The modulo makes the last component lead back to the first. getComponentBefore
			// checks the same ring in reverse.
			Component c = field( applet, order[ i ] ), next = field( applet, order[ ( i + 1 ) % order.length ] );
			assertSame( next, policy.getComponentAfter( pane, c ) );
			assertSame( c, policy.getComponentBefore( pane, next ) );
		}
	}
	
	@Test
	public void deviceFailureFallsBackToDefaults() throws Exception
	{
		// Frees port 502 for a server that accepts the connection and closes it at once, so every
		// request TimeSet sends fails.
		stopController();
		
		// a device that takes the connection and drops it
		try ( ServerSocket failing = new ServerSocket( 502, 50, InetAddress.getByName( "127.0.0.1" ) ) ) {
			new Thread( () -> {
				try {
					failing.accept().close();
				}
				catch ( IOException e ) {
				}
			} ).start();
			TimeSet applet = launch();
			
			assertArrayEquals( new String[] { "1970", "January", "1", "12 Midnight", "0" }, shown( applet, TIME ) );
			assertArrayEquals( new String[] { "DISABLED", "pool.ntp.org", "UTC-6:00 (Central)", "1", "DISABLED", "March", "2nd SUN",
					"2 AM", "November", "1st SUN", "2 AM" }, shown( applet, NTP_DST ) );
			applet.destroy();
		}
		finally {
			// Restarts the Controller and reconnects the shared client for the tests that follow.
			startController();
		}
	}
	
	@Test
	public void clientErrors() throws Exception
	{
		// Object 1 is not in the Controller's map, so it answers 0xC1 with code 2. That differs
		// from the function 0x41, so request throws.
		assertThrows( IOException.class, () -> controller.ReadObjStr( 1, 1 ) );
		
		int port;
		// The port is closed again before use, so the connect is expected to fail.
		try ( ServerSocket free = new ServerSocket( 0 ) ) {
			port = free.getLocalPort();
		}
		mod.device none = new mod.device();
		none.Connect( "127.0.0.1", port, 1 );
		assertFalse( none.IsConnected() );
		
		// a device whose first answer comes after the client's 1 s timeout
		try ( ServerSocket slow = new ServerSocket( 0, 50, InetAddress.getByName( "127.0.0.1" ) ) ) {
			new Thread( () -> {
				try ( Socket s = slow.accept() ) {
					for ( int i = 0; i < 2; i++ ) {
						// The 10 bytes are a 7-byte MBAP header plus function 0x41 and a 2-byte
						// object number. Each reply echoes the transaction and carries one
						// character: '0' for the first request, '1' for the second.
						byte[] request = s.getInputStream().readNBytes( 10 );
						// The first reply is 1.5 s late, past the 1 s timeout.
						Thread.sleep( i == 0 ? 1500 : 0 );
						s.getOutputStream().write( new byte[] { request[ 0 ], request[ 1 ], 0, 0, 0, 4, 1, 0x41, 1, ( byte ) ( '0' + i ) } );
					}
				}
				catch ( Exception e ) {
				}
			} ).start();
			mod.device late = new mod.device();
			late.Connect( "127.0.0.1", slow.getLocalPort(), 1 );
			
			assertThrows( SocketTimeoutException.class, () -> late.ReadObjStr( 1, 65307 ) );
			// The second request uses transaction 2. The late answer to transaction 1 arrives
			// first and is skipped, so "1" is returned.
			assertEquals( "1", late.ReadObjStr( 1, 65307 ) );
			late.Disconnect();
		}
	}
}
