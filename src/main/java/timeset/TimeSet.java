/*
 * Swing applet that shows and edits a device's clock, NTP settings and daylight-saving rules over
 * a connection to the host the applet was loaded from. init connects, retrying until it succeeds,
 * and reads the time and both configuration blocks into the tm, ntp and dst structures and into
 * the widgets. It then starts TimeDisplayTask, which polls the device time once a second and
 * redraws the time fields only while the user has not edited them. Manual Time Set writes the
 * edited date and time, and Update Configuration writes the NTP and DST widgets back as strings.
 * Selections travel as combo indexes or enum names, so reordering an enum's constants changes the
 * values read and written.
 */
package timeset;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.concurrent.FutureTask;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

import modbus.mod;

import org.eclipse.wb.swing.FocusTraversalOnArray;

/**
 * The Struct_tm, Struct_ntp and Struct_dst objects hold the last values exchanged with the device
 * as strings, one field per device object. The widgets are the editable copy, and timeDataChanged
 * compares the two to tell whether the user has pending edits.
 */
public class TimeSet extends JApplet {
	
	private static final long serialVersionUID = 1L;
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// enums for JComboBoxes
	//
	////////////////////////////////////////////////////////////////////////////////
	
	enum DayOfMonth {
		/**
		 * Weekday-major order, so ordinal = 4 * weekday + (week - 1); for example TUE3 is 4*2+2 =
		 * 10. getDst selects the combo entry by the ordinal of the name read from the device, and
		 * updateConfig writes name(), so the device exchanges strings such as "SUN2", not the
		 * display text.
		 */
		SUN1( "1st SUN" ),
		SUN2( "2nd SUN" ),
		SUN3( "3rd SUN" ),
		SUN4( "4th SUN" ),
		MON1( "1st MON" ),
		MON2( "2nd MON" ),
		MON3( "3rd MON" ),
		MON4( "4th MON" ),
		TUE1( "1st TUE" ),
		TUE2( "2nd TUE" ),
		TUE3( "3rd TUE" ),
		TUE4( "4th TUE" ),
		WED1( "1st WED" ),
		WED2( "2nd WED" ),
		WED3( "3rd WED" ),
		WED4( "4th WED" ),
		THU1( "1st THU" ),
		THU2( "2nd THU" ),
		THU3( "3rd THU" ),
		THU4( "4th THU" ),
		FRI1( "1st FRI" ),
		FRI2( "2nd FRI" ),
		FRI3( "3rd FRI" ),
		FRI4( "4th FRI" ),
		SAT1( "1st SAT" ),
		SAT2( "2nd SAT" ),
		SAT3( "3rd SAT" ),
		SAT4( "4th SAT" );
		
		/**
		 * Text shown in the combo box, returned by toString.
		 */
		String display_val;
		
		DayOfMonth( String val )
		{
			display_val = val;
		}
		
		public String toString()
		{
			return display_val;
		}
	};
	
	enum Enable {
		/**
		 * Only the ordinal is used: the combos are set and read by index, and the indexes match
		 * value ("0"/"1"). With no toString override, the combo shows the constant names.
		 */
		DISABLED( "0" ), ENABLED( "1" );
		
		String value;
		
		Enable( String val )
		{
			value = val;
		}
	};
	
	/**
	 * The ordinal is the 24-hour value (P01 has ordinal 13), so a CbxHour or DST-hour index maps
	 * directly to the hour string stored on the device.
	 */
	public enum HourOfDay {
		A00( "12 Midnight" ),
		A01( "1 AM" ),
		A02( "2 AM" ),
		A03( "3 AM" ),
		A04( "4 AM" ),
		A05( "5 AM" ),
		A06( "6 AM" ),
		A07( "7 AM" ),
		A08( "8 AM" ),
		A09( "9 AM" ),
		A10( "10 AM" ),
		A11( "11 AM" ),
		P00( "12 Noon" ),
		P01( "1 PM" ),
		P02( "2 PM" ),
		P03( "3 PM" ),
		P04( "4 PM" ),
		P05( "5 PM" ),
		P06( "6 PM" ),
		P07( "7 PM" ),
		P08( "8 PM" ),
		P09( "9 PM" ),
		P10( "10 PM" ),
		P11( "11 PM" );
		
		String display_val;
		
		HourOfDay( String val )
		{
			display_val = val;
		}
		
		public String toString()
		{
			return display_val;
		}
	};
	
	enum Month {
		/**
		 * The ordinal is the 0-based month held in tm.mon and in the DST months; dayQty is the
		 * length in a non-leap year.
		 */
		January( 31 ),
		February( 28 ),
		March( 31 ),
		April( 30 ),
		May( 31 ),
		June( 30 ),
		July( 31 ),
		August( 31 ),
		September( 30 ),
		October( 31 ),
		November( 30 ),
		December( 31 );
		
		int dayQty;
		
		Month( int val )
		{
			this.dayQty = val;
		}
		
		boolean isLeap( int year )
		{
			// Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
			return ( ( year % 4 == 0 && year % 100 != 0 ) || ( year % 400 == 0 ) );
		}
		
		int getDayQty( int year )
		{
			int retval = dayQty;
			
			// February is the only month whose length depends on the year.
			if ( this == February && this.isLeap( year ) ) {
				retval = 29;
			}
			
			return retval;
		}
		
		public String getMonth()
		{
			// Returns the 1-based month as two digits: March has ordinal 2, giving "0003" and then
			// "03". The "000" prefix guarantees at least two characters before the substring.
			String retval = "000" + ( ordinal() + 1 );
			return ( retval.substring( retval.length() - 2 ) );
		}
	};
	
	/**
	 * Background poller started by init and stopped by destroy. Each pass checks for user edits on
	 * the event thread, reads the device on the worker thread only when there are none, and hands
	 * the result back to the event thread.
	 */
	private class TimeDisplayTask extends SwingWorker< Void, Void > {
		
		@Override
		public Void doInBackground() throws Exception
		{
			// @formatter:off
			while ( applet_running ) {
				// the fields and tm belong to the event thread: only the device is read here
				FutureTask< Boolean > changed = new FutureTask< Boolean >( TimeSet.this::timeDataChanged );
				// invokeLater queues the check on the event thread, and get() below blocks this
				// worker until the check has run.
				SwingUtilities.invokeLater( changed );
				
				// While the user has unsaved edits, the device is not read at all, so the poll
				// never overwrites what is being typed.
				if ( ! changed.get() ) {
					// The device read runs on the worker thread, which keeps the event thread free
					// while it waits.
					Struct_tm t = readTime();
					
					SwingUtilities.invokeAndWait( () -> {
						// The edit check is repeated because the user may have changed a field
						// during the read. compareTime ignores seconds, so the fields are redrawn
						// only when the minute or a larger unit changes.
						if ( ! timeDataChanged() && ! compareTime( t, tm ) ) {
							tm = t;
							displayTime( tm );
						}
					} );
				}
				
				try {
					// Sets the one-second poll period. cancel(true) in destroy interrupts this
					// sleep; the exception is ignored, and the loop ends once applet_running is
					// false.
					Thread.sleep( 1000 );
				} 
				catch ( InterruptedException e ) {
				}
			}
			// @formatter:on
			
			return null;
		}
	}
	
	enum TimeZone {
		// @formatter:off
		UTCN12( "UTC-12:00", "-12" ),
		UTCN11( "UTC-11:00", "-11" ),
		UTCN10( "UTC-10:00", "-10" ),
		UTCN0930( "UTC-9:30", "-9.5" ),
		UTCN09( "UTC-9:00", "-9" ),
		UTCN08( "UTC-8:00 (Pacific)", "-8" ),
		UTCN07( "UTC-7:00 (Mountain)", "-7" ),
		UTCN06( "UTC-6:00 (Central)", "-6" ),
		UTCN05( "UTC-5:00 (Eastern)", "-5" ),
		UTCN0430( "UTC-4:30", "-4.5" ),
		UTCN04( "UTC-4:00", "-4" ),
		UTCN0330( "UTC-3:30", "-3.5" ),
		UTCN03( "UTC-3:00", "-3" ),
		UTCN02( "UTC-2:00", "-2" ),
		UTCN01( "UTC-1:00", "-1" ),
		UTC( "UTC", "0" ),
		UTCP01( "UTC+1:00", "1" ),
		UTCP02( "UTC+2:00", "2" ),
		UTCP03( "UTC+3:00", "3" ),
		UTCP0330( "UTC+3:30", "3.5" ),
		UTCP04( "UTC+4:00", "4" ),
		UTCP0430( "UTC+4:30", "4.5" ),
		UTCP05( "UTC+5:00", "5" ),
		UTCP0530( "UTC+5:30", "5.5" ),
		UTCP0545( "UTC+5:45", "5.75" ),
		UTCP06( "UTC+6:00", "6" ),
		UTCP0630( "UTC+6:30", "6.5" ),
		UTCP07( "UTC+7:00", "7" ),
		UTCP08( "UTC+8:00", "8" ),
		UTCP0845( "UTC+8:45", "8.75" ),
		UTCP09( "UTC+9:00", "9" ),
		UTCP0930( "UTC+9:30", "9.5" ),
		UTCP10( "UTC+10:00", "10" ),
		UTCP1030( "UTC+10:30", "10.5" ),
		UTCP11( "UTC+11:00", "11" ),
		UTCP1130( "UTC+11:30", "11.5" ),
		UTCP12( "UTC+12:00", "+12" ),
		UTCP1245( "UTC+12:45", "12.75" ),
		UTCP13( "UTC+13:00", "+13" ),
		UTCP14( "UTC+14:00", "+14" );
		
		String display_val;
		public String time_zone;
		
		TimeZone( String val, String zone )
		{
			display_val = val;
			time_zone = zone;
		}
		
		public String toString()
		{
			return display_val;
		}
		
		/**
		 * Returns the ordinal of the first exact string match, or 0 (UTC-12:00) when there is
		 * none. For example "-6" returns 7, the index of UTCN06.
		 */
		public static int indexOf( String tz )
		{			
			for ( TimeZone t : TimeZone.values() ) {
				if ( t.time_zone.equals( tz ) ) {
					return t.ordinal();
				}
			}
			
			return 0;
		}
	};
	// @formatter:on
	
	////////////////////////////////////////////////////////////////////////////////
	//
	// applet state
	//
	////////////////////////////////////////////////////////////////////////////////
	
	String m_year = "1970";
	String m_month = "01";
	String m_day = "01";
	String m_hour = "00";
	String m_minutes = "00";
	String m_seconds = "00";
	
	/**
	 * Last time read from or written to the device. year counts years since 1900, mon is 0-based
	 * and mday is 1-based, matching the conversions in displayTime, timeDataChanged and
	 * manualUpdate.
	 */
	Struct_tm tm = new Struct_tm();
	/**
	 * NTP settings as last read or written; replaced with defaults when a read fails.
	 */
	Struct_ntp ntp = new Struct_ntp();
	/**
	 * DST settings as last read or written. The on_dom and off_dom fields hold DayOfMonth constant
	 * names.
	 */
	Struct_dst dst = new Struct_dst();
	
	/**
	 * The single connection used for every read and write in this class.
	 */
	private mod.device comBas = new mod.device();
	private TimeDisplayTask time_display_task = new TimeDisplayTask();
	
	private boolean init_complete = false;
	/**
	 * Volatile because destroy writes it while the worker loop reads it.
	 */
	private volatile boolean applet_running = true;
	private String hostAddress;
	
	/**
	 * When set, init uses dbug_ip as the host instead of deriving it from the code base.
	 */
	static boolean dbug_on = false;
	static String dbug_ip = "192.168.1.71";
	
	/**
	 * Its defaults are what readTime returns after a failed read, giving 1970-01-01 00:00 in the
	 * fields.
	 */
	class Struct_tm {
		String sec = "0";
		String min = "0";
		String hour = "0";
		String mday = "1";
		String mon = "0";
		String year = "70";
		String wday = "0";
		String yday = "0";
		String isdst = "0";
		String gmtoff = "-21600";
	};
	
	class Struct_ntp {
		String enabled = "0";
		String server = "pool.ntp.org";
		String timezone = "-6";
		String refresh = "1";
	};
	
	class Struct_dst {
		String enabled = "0";
		String on_mon = "2";
		String on_dom = "SUN2";
		String on_hr = "2";
		String off_mon = "10";
		/**
		 * The defaults must stay valid DayOfMonth names, because getDst passes them to valueOf
		 * when a read fails.
		 */
		String off_dom = "SUN1";
		String off_hr = "2";
	}
	
	public TimeSet()
	{
		getContentPane().setFocusCycleRoot( true );
		// A null layout means every widget is placed by the absolute bounds set in initComponents.
		getContentPane().setLayout( null );
		initComponents();
		
		CbxMinute.removeAllItems();
		// Fills items "0" to "59", so each item's text equals its index. manualUpdate reads the
		// text and timeDataChanged reads the index, and both rely on this.
		for ( int i = 0; i < 60; i += 1 ) {
			CbxMinute.addItem( Integer.toString( i ) );
		}
		
		// Set last so the month combo's listener does nothing while the components are still being
		// built.
		init_complete = true;
	}
	
	public void init()
	{
		hostAddress = getCodeBase().toString().toLowerCase();
		
		if ( dbug_on ) {
			hostAddress = dbug_ip;
		}		
		else if ( hostAddress.startsWith( "file" ) ) {
			hostAddress = "localhost";
		}
		else {
			hostAddress = hostAddress.replace( "http://", " " );
			hostAddress = hostAddress.replace( "/", " " ).trim();
		}
		
		// Loop until the connection is made
		while ( ! comBas.IsConnected() ) {
			// Retries every 3 seconds with no limit, so init does not return until a connection
			// exists.
			comBas.Connect( hostAddress, 502, 3 );
			
			if ( ! comBas.IsConnected() ) {
				try {
					Thread.sleep( 3000 );
				}
				catch ( InterruptedException e ) {
				}
			}
		}
		
		// tm is filled before the poller starts, so its first comparisons are made against device
		// values rather than the defaults.
		tm = readTime();
		displayTime( tm );
		getNtp();
		getDst();
		
		// The time fields and the manual-set button are editable only while NTP is disabled ("0").
		enableTimeDisplay( ntp.enabled.equals( "0" ) );
		
		time_display_task.execute();
	}
	
	public void destroy()
	{
		// the applet is being destroyed, indicate to the
		// task that it should be terminated.
		applet_running = false;
		// The flag is cleared before cancelling, so the loop exits even if the interrupt lands
		// outside the sleep. The connection is closed last.
		time_display_task.cancel( true );
		comBas.Disconnect();
	}
	
	/**
	 * Converts the widgets into tm's encoding and compares field by field: EbxYear "2024" becomes
	 * "124", March becomes "2", and day index 14 becomes "15". A year that does not parse leaves
	 * year null, which never equals tm.year, so it counts as changed. Integer.decode also accepts
	 * "0x" hex and leading-zero octal forms.
	 */
	private boolean timeDataChanged() {
		boolean retval = false;

		String year = null;
		
		try {
			year = Integer.toString( Integer.decode( EbxYear.getText() ) - 1900 );
		}
		catch ( NumberFormatException e ) {
			// a year being typed that is no number yet: not the device's year
		}
		String month = Integer.toString( CbxMonth.getSelectedIndex() );
		String day = Integer.toString( CbxDay.getSelectedIndex() + 1 );
		String hour = Integer.toString( CbxHour.getSelectedIndex() );
		String minute = Integer.toString( CbxMinute.getSelectedIndex() );
		
		if ( ! tm.year.equals( year ) ){
			retval = true;
		}
		
		if ( ! tm.mon.equals( month ) ) {
			retval = true;
		}
		
		if ( ! tm.mday.equals( day ) ) {
			retval = true;
		}
		
		if ( ! tm.hour.equals( hour ) ) {
			retval = true;
		}
		
		if ( ! tm.min.equals( minute ) ) {
			retval = true;
		}
		
		// Side effect: the manual-set button turns red while edits are pending and black
		// otherwise.
		if ( retval )
			BtnManualTimeSet.setForeground( Color.RED );
		else
			BtnManualTimeSet.setForeground( Color.BLACK );

		return retval;
	}
		    
	/**
	 * Any IOException discards the values already read and returns the defaults, so a failed read
	 * shows 1970-01-01 00:00 rather than a mix of old and new fields.
	 */
	private Struct_tm readTime()
	{
		Struct_tm retval = new Struct_tm();
				
		try {
			// Reads the objects in the same numbering that manualUpdate writes.
			retval.sec = comBas.ReadObjStr( 1, 65307 );
			retval.min = comBas.ReadObjStr( 1, 65308 );
			retval.hour = comBas.ReadObjStr( 1, 65309 );
			retval.mday = comBas.ReadObjStr( 1, 65310 );
			retval.mon = comBas.ReadObjStr( 1, 65311 );			
			retval.year = comBas.ReadObjStr( 1, 65312 );
			retval.wday = comBas.ReadObjStr( 1, 65313 );
			retval.yday = comBas.ReadObjStr( 1, 65314 );
			retval.isdst = comBas.ReadObjStr( 1, 65315 );
			retval.gmtoff = comBas.ReadObjStr( 1, 65316 );
		}
		catch ( IOException e ) {
			retval = new Struct_tm();
		}
		
		return retval;
	}
	
	private void displayTime( Struct_tm t ) {
		// Each field's enabled state is saved and restored around the update, so the state chosen
		// by enableTimeDisplay survives a redraw.
		boolean enab = EbxYear.isEnabled();
		EbxYear.setEnabled( true );
		EbxYear.setText( Integer.toString( Integer.decode( t.year ) + 1900 ) );
		EbxYear.setEnabled( enab );
		
		enab = CbxMonth.isEnabled();
		CbxMonth.setEnabled( true );
		// The year is set first, because the day list depends on it. Selecting a month fires the
		// listener only when the selection changes, so the explicit initDaysOfMonth call also
		// covers a year change within the same month, such as February 2023 to 2024.
		CbxMonth.setSelectedIndex( Integer.decode( t.mon ) );
		CbxMonth.setEnabled( enab );
		initDaysOfMonth();
		
		enab = CbxDay.isEnabled();
		CbxDay.setEnabled( true );
		// Selected after the day list is rebuilt: day 29 in February 2024 needs all 29 items to be
		// present.
		CbxDay.setSelectedIndex( Integer.parseInt( t.mday ) - 1 );
		CbxDay.setEnabled( enab );
		
		enab = CbxHour.isEnabled();
		CbxHour.setEnabled( true );
		CbxHour.setSelectedIndex( Integer.decode( t.hour ) );
		CbxHour.setEnabled( enab );
		
		enab = CbxMinute.isEnabled();
		CbxMinute.setEnabled( true );
		CbxMinute.setSelectedIndex( Integer.parseInt( t.min ) );
		CbxMinute.setEnabled( enab );
		
	}
	
	/**
	 * Compares only minute, hour, day, month and year as strings. Seconds, weekday, day of year,
	 * DST flag and offset are ignored.
	 */
	private boolean compareTime( Struct_tm t1, Struct_tm t2 )
	{
		if ( ! t1.min.equals( t2.min ) )
			return false;
		
		if ( ! t1.hour.equals( t2.hour ) )
			return false;
		
		if ( ! t1.mday.equals( t2.mday ) )
			return false;
		
		if ( ! t1.mon.equals( t2.mon ) )
			return false;
		
		if ( ! t1.year.equals( t2.year ) ) 
			return false;
		
		return true;
	}
	
	/**
	 * Toggles the manual time-setting controls together; the NTP and DST widgets stay enabled.
	 */
	private void enableTimeDisplay (boolean enabled) {
		EbxYear.setEnabled( enabled );
		CbxMonth.setEnabled( enabled );
		CbxDay.setEnabled( enabled );
		CbxHour.setEnabled( enabled );
		CbxMinute.setEnabled( enabled );
		BtnManualTimeSet.setEnabled( enabled );
	}

	/**
	 * Rebuilds CbxDay to the length of the selected month in the typed year and keeps the selected
	 * index when it still fits. For example, with the 31st (index 30) selected, switching to
	 * February 2023 leaves 28 items, so day 1 is selected. EbxYear must hold a decimal integer, or
	 * parseInt throws.
	 */
	private int initDaysOfMonth()
	{
		Month mo = ( Month ) CbxMonth.getSelectedItem();
		int yr = Integer.parseInt( EbxYear.getText() );
		int dayQty = mo.getDayQty( yr );
		
		// When the length is unchanged, the items and the selection are left untouched.
		if ( dayQty == CbxDay.getItemCount() ) {
			return dayQty;
		}
		
		int dayIdx = CbxDay.getSelectedIndex();
		CbxDay.removeAllItems(); 
		
		for ( int i = 1; i <= dayQty; i++ ) {
			CbxDay.addItem( Integer.toString( i ) );
		}
		
		if ( dayIdx < CbxDay.getItemCount() ) {
			CbxDay.setSelectedIndex( dayIdx );
		}
		else {
			CbxDay.setSelectedIndex( 0 );
		}
		
		return dayQty;
	}
	
	/**
	 * Runs when Enter is pressed in EbxYear. It returns 0 when the text equals tm.year or is a
	 * year above 1900, which is then stored as full-year text in tm.year. Otherwise it returns -1
	 * and rewrites the field from tm.year. For example, "1850" or "abc" gives -1.
	 */
	private int verifyYear()
	{
		int retval = 0;
    	
    	if ( tm.year.equals( EbxYear.getText() ) ) {
    		return 0;
    	}
    	
    	try {                		
    		int year = Integer.parseInt( EbxYear.getText() );
    		
    		if ( year > 1900 ) {
    			tm.year = EbxYear.getText();
    		}
    		else {
    			retval = -1;
    		}
    	}
    	catch ( NumberFormatException e ) {
    		retval = -1;
    	}
    	
    	if ( retval == 0 ) {    					
    		// The day selection is kept across the rebuild when it still fits, and falls back to
    		// day 1 when it does not.
    		int dayIdx = CbxDay.getSelectedIndex();
    		
    		initDaysOfMonth();
    		
    		if ( dayIdx < CbxDay.getItemCount() ) {
    			CbxDay.setSelectedIndex( dayIdx );
    		}
    		else {
    			CbxDay.setSelectedIndex( 0 );
    		}
    	}
    	else {        					
    		// tm.year holds the device's years since 1900, or a year taken above
    		int year = Integer.decode( tm.year );
    		EbxYear.setText( Integer.toString( year > 1900 ? year : year + 1900 ) );
    	}
    	
    	return retval;
	}
	
	/**
	 * Returns 0 on success. On an IOException it falls back to the defaults and returns -1; the
	 * widgets are filled either way.
	 */
	private int getNtp()
	{
		int retval = 0;
		
		try {
			ntp.enabled = comBas.ReadObjStr( 1, 65296 );
			ntp.server = comBas.ReadObjStr( 1, 65297 );
			ntp.timezone = comBas.ReadObjStr( 1, 65298 );
			ntp.refresh = comBas.ReadObjStr( 1, 65299 );
		}
		catch ( IOException e ) {
			e.printStackTrace();
			ntp = new Struct_ntp();
			retval = -1;
		}
		
		// "0" selects DISABLED and "1" selects ENABLED.
		CbxNtpEnabled.setSelectedIndex( Integer.decode( ntp.enabled ) );
		EbxNtpServer.setText( ntp.server );
		// The offset string must match a TimeZone entry exactly, or the combo falls back to
		// UTC-12:00.
		CbxNtpTimezone.setSelectedIndex( TimeZone.indexOf( ntp.timezone ) );
		EbxNtpRefresh.setText( ntp.refresh );
		
		return retval;
	}
	
	/**
	 * Returns 0 on success. On an IOException it falls back to the defaults and returns -1, and
	 * the widgets are filled either way. Months and hours select by index: an on_mon of "2"
	 * selects March.
	 */
	private int getDst()
	{
		int retval = 0;
		
		try {
			dst.enabled = comBas.ReadObjStr( 1, 65300 );
			dst.on_mon = comBas.ReadObjStr( 1, 65301 );
			dst.on_dom = comBas.ReadObjStr( 1, 65302 );
			dst.on_hr = comBas.ReadObjStr( 1, 65303 );
			dst.off_mon = comBas.ReadObjStr( 1, 65304 );
			dst.off_dom = comBas.ReadObjStr( 1, 65305 );
			dst.off_hr = comBas.ReadObjStr( 1, 65306 );
		}
		catch ( IOException e ) {
			e.printStackTrace();
			dst = new Struct_dst();
			retval = -1;
		}
		
		CbxDstEnabled.setSelectedIndex( Integer.decode( dst.enabled ) );
		CbxDstOnMon.setSelectedIndex( Integer.decode( dst.on_mon ) );		
		// valueOf throws IllegalArgumentException when the stored string is not a DayOfMonth
		// constant name.
		CbxDstOnDom.setSelectedIndex( DayOfMonth.valueOf( dst.on_dom ).ordinal() );
		CbxDstOnHr.setSelectedIndex( Integer.decode( dst.on_hr ) );
		
		CbxDstOffMon.setSelectedIndex( Integer.decode( dst.off_mon ) );
		CbxDstOffDom.setSelectedIndex( DayOfMonth.valueOf( dst.off_dom ).ordinal() );
		CbxDstOffHr.setSelectedIndex( Integer.decode( dst.off_hr ) );
		
		return retval;
	}
	
	/**
	 * Copies the NTP and DST widgets into ntp and dst in the string forms that getNtp and getDst
	 * read back, then writes them in the same object order.
	 */
	private void updateConfig()
	{
		ntp.enabled = Integer.toString( CbxNtpEnabled.getSelectedIndex() );
		ntp.server = EbxNtpServer.getText();
		
		TimeZone tz = ( TimeZone ) CbxNtpTimezone.getSelectedItem();
		ntp.timezone = tz.time_zone;
		ntp.refresh = EbxNtpRefresh.getText();
		
		dst.enabled = Integer.toString( CbxDstEnabled.getSelectedIndex() );
		dst.on_mon = Integer.toString( CbxDstOnMon.getSelectedIndex() );
		
		DayOfMonth dom = ( DayOfMonth ) CbxDstOnDom.getSelectedItem();
		dst.on_dom = dom.name();
		dst.on_hr = Integer.toString( CbxDstOnHr.getSelectedIndex() );
		
		dst.off_mon = Integer.toString( CbxDstOffMon.getSelectedIndex() );
		dom = ( DayOfMonth ) CbxDstOffDom.getSelectedItem();
		dst.off_dom = dom.name();
		dst.off_hr = Integer.toString( CbxDstOffHr.getSelectedIndex() );
		
		try {
			// Writing the DST and NTP configuration data
			comBas.WriteObj( 1, 65296, ntp.enabled );
			comBas.WriteObj( 1, 65297, ntp.server );
			comBas.WriteObj( 1, 65298, ntp.timezone );
			comBas.WriteObj( 1, 65299, ntp.refresh );
			
			comBas.WriteObj( 1, 65300, dst.enabled );
			comBas.WriteObj( 1, 65301, dst.on_mon );
			comBas.WriteObj( 1, 65302, dst.on_dom );
			comBas.WriteObj( 1, 65303, dst.on_hr );
			comBas.WriteObj( 1, 65304, dst.off_mon );
			comBas.WriteObj( 1, 65305, dst.off_dom );
			comBas.WriteObj( 1, 65306, dst.off_hr );
			
			comBas.WriteObj( 1, 65319, 1 );
			comBas.WriteObj( 1, 65318, 1 );
			
			// Reached only when every write succeeded. If a write fails, ntp and dst already hold
			// the new values, the earlier writes stand, and the time fields keep their previous
			// enabled state.
			enableTimeDisplay( ntp.enabled.equals( "0" ) );
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	private void manualUpdate()
	{
		// filled apart from this.tm, which the poll reads and may replace: it takes the new time once written
		Struct_tm tm = new Struct_tm();
		tm.sec = "0";
		// The minute item text equals its index because of how the constructor fills the list, and
		// the day text is the 1-based day.
		tm.min = (String) CbxMinute.getSelectedItem();
		tm.hour = Integer.toString( CbxHour.getSelectedIndex() );
		tm.mday = (String) CbxDay.getSelectedItem();
		tm.mon = Integer.toString( CbxMonth.getSelectedIndex() );
		
		// "2024" is written as "124". A year that does not parse throws NumberFormatException
		// here, before anything is written.
		tm.year = Integer.toString( Integer.decode( EbxYear.getText() ) - 1900 );
		
		try {
			// Seconds are always set to zero.
			comBas.WriteObj( 1, 65307, "0" );
			comBas.WriteObj( 1, 65308, tm.min );
			comBas.WriteObj( 1, 65309, tm.hour );
			comBas.WriteObj( 1, 65310, tm.mday );
			comBas.WriteObj( 1, 65311, tm.mon );
			comBas.WriteObj( 1, 65312, tm.year );
			comBas.WriteObj( 1, 65317, "1" );
		}
		catch ( IOException e ) {
			e.printStackTrace();
		}
		
		// Replaced even when a write failed. The next timeDataChanged then finds no edits, so
		// polling resumes and the fields are redrawn from the device.
		this.tm = tm;
	}
    
    /**
     * Builds every widget at fixed bounds and wires the handlers: the buttons call updateConfig
     * and manualUpdate, Enter in the year field calls verifyYear, and a month change rebuilds the
     * day list.
     */
    private void initComponents() {
    	
    	BtnUpdateConfig = new JButton();
    	BtnUpdateConfig.addMouseListener( new MouseAdapter() {
    		@Override
    		public void mouseClicked( MouseEvent event )
    		{
    			updateConfig();
    		}
    	} );
    	BtnUpdateConfig.setText( "Update Configuration" );
    	BtnUpdateConfig.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
    	BtnUpdateConfig.setBounds( 390, 550, 200, 25 );
    	getContentPane().add( BtnUpdateConfig );
    	
    	separator_1 = new JSeparator();
    	separator_1.setBounds( 315, 47, 275, 8 );
    	getContentPane().add( separator_1 );
    	
    	// Declaration of various  components
    	
        JLabel yearLabel = new JLabel(); 
        yearLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        yearLabel.setFont(new Font("Sans", Font.PLAIN, 12));
        yearLabel.setText("Year");
        yearLabel.setBounds( 15, 75, 75, 15 );
        getContentPane().add( yearLabel );

        lblNtp = new JLabel();
        lblNtp.setText("NTP");
        lblNtp.setHorizontalAlignment(SwingConstants.RIGHT);
        lblNtp.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblNtp.setBounds( 255, 75, 125, 15 );
        getContentPane().add( lblNtp );

        CbxNtpEnabled = new JComboBox<Enable>();
        CbxNtpEnabled.setModel(new DefaultComboBoxModel<Enable>(Enable.values()));
        CbxNtpEnabled.setFont(new Font("Dialog", Font.PLAIN, 12));
        CbxNtpEnabled.setBounds(390, 70, 200, 24);
        getContentPane().add(CbxNtpEnabled);
                
        JLabel lblMonth = new JLabel();
        lblMonth.setHorizontalAlignment( SwingConstants.RIGHT );
        lblMonth.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblMonth.setText("Month");
        lblMonth.setBounds( 15, 125, 75, 15 );
        getContentPane().add( lblMonth );

        EbxYear = new JTextField();
        EbxYear.addKeyListener( new KeyAdapter() {
        	@Override
        	public void keyTyped( KeyEvent event )
        	{
        		// Only Enter validates the year. Other keystrokes edit the text freely, and the
        		// poller treats the field as edited until it matches tm again.
        		if ( event.getKeyChar() != KeyEvent.VK_ENTER )
        			return;

        		verifyYear();
        	}
        } );
        EbxYear.setHorizontalAlignment(SwingConstants.CENTER);
        EbxYear.setBounds( 100, 70, 140, 25 );
        getContentPane().add( EbxYear );

        CbxMonth = new JComboBox<Month>();
        CbxMonth.setModel(new DefaultComboBoxModel<Month>(Month.values()));
        CbxMonth.addItemListener( new ItemListener() {
            @Override
    		public void itemStateChanged(ItemEvent event)
    		{
            	// Skipped until the constructor finishes, when CbxDay and EbxYear exist and hold
            	// usable values.
            	if(init_complete)
            	{
            		initDaysOfMonth();
            	}
    		}
    	});
        CbxMonth.setFont(new Font("Sans", Font.PLAIN, 12));
        CbxMonth.setBounds( 100, 120, 140, 24 );
        getContentPane().add( CbxMonth );
        
        CbxDay = new JComboBox<String>();
        CbxDay.setFont(new Font("Sans", Font.PLAIN, 12));
        CbxDay.setBounds( 100, 170, 140, 24 );
        getContentPane().add( CbxDay );

        lblNtpServer = new JLabel();
        lblNtpServer.setText("NTP Server");
        lblNtpServer.setHorizontalAlignment(SwingConstants.RIGHT);
        lblNtpServer.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblNtpServer.setBounds( 255, 125, 125, 15 );
        getContentPane().add(lblNtpServer);
        
        EbxNtpServer = new JTextField();
        // Placeholder text, replaced by getNtp during init.
        EbxNtpServer.setText("<dynamic>");
        EbxNtpServer.setHorizontalAlignment(SwingConstants.CENTER);
        EbxNtpServer.setBounds( 390, 120, 200, 25 );
        getContentPane().add(EbxNtpServer);
        
        JLabel lblDay = new JLabel();
        lblDay.setHorizontalAlignment( SwingConstants.RIGHT );
        lblDay.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblDay.setText("Day");
        lblDay.setBounds( 15, 175, 75, 15 );
        getContentPane().add(lblDay);
        
        CbxHour = new JComboBox<HourOfDay>();
        CbxHour.setModel( new DefaultComboBoxModel<HourOfDay>( HourOfDay.values() ) );
        CbxHour.setFont(new Font("Sans", Font.PLAIN, 12));
        CbxHour.setBounds( 100, 220, 140, 24 );
        getContentPane().add( CbxHour );

        lblTimezone = new JLabel();
        lblTimezone.setText("Time Zone");
        lblTimezone.setHorizontalAlignment(SwingConstants.RIGHT);
        lblTimezone.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblTimezone.setBounds( 255, 175, 125, 15 );
        getContentPane().add( lblTimezone );
        
        CbxNtpTimezone = new JComboBox<TimeZone>();
        CbxNtpTimezone.setModel(new DefaultComboBoxModel<TimeZone>(TimeZone.values()));
        CbxNtpTimezone.setFont(new Font("Sans", Font.PLAIN, 12));
        CbxNtpTimezone.setBounds(390, 170, 200, 24);
        getContentPane().add(CbxNtpTimezone);
        
        JLabel lblHourOfDay = new JLabel();
        lblHourOfDay.setHorizontalAlignment( SwingConstants.RIGHT );
        lblHourOfDay.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblHourOfDay.setText("Hour");
        lblHourOfDay.setBounds( 15, 225, 75, 15 );
        getContentPane().add( lblHourOfDay );

        lblRefreshTimedays = new JLabel();
        lblRefreshTimedays.setText("Refresh Time (days)");
        lblRefreshTimedays.setHorizontalAlignment(SwingConstants.RIGHT);
        lblRefreshTimedays.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblRefreshTimedays.setBounds( 255, 225, 125, 15 );
        getContentPane().add( lblRefreshTimedays );
        
        EbxNtpRefresh = new JTextField();
        EbxNtpRefresh.setText("<dynamic>");
        EbxNtpRefresh.setHorizontalAlignment(SwingConstants.CENTER);
        EbxNtpRefresh.setBounds( 390, 220, 200, 25 );
        getContentPane().add( EbxNtpRefresh );

        BtnManualTimeSet = new JButton();
        BtnManualTimeSet.setText( "Manual Time Set" );
        BtnManualTimeSet.addMouseListener( new MouseAdapter() {
            @Override
			public void mouseClicked(MouseEvent event)
			{
            	manualUpdate();
			}
		} );
        BtnManualTimeSet.setFont( new Font( "Sans", Font.PLAIN, 12 ) );
        BtnManualTimeSet.setBounds( 100, 320, 140, 25 );
        getContentPane().add( BtnManualTimeSet );
        
        lblDaylightSaving = new JLabel();
        lblDaylightSaving.setText("Daylight Saving");
        lblDaylightSaving.setHorizontalAlignment(SwingConstants.RIGHT);
        lblDaylightSaving.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblDaylightSaving.setBounds( 255, 325, 125, 15 );
        getContentPane().add( lblDaylightSaving );
        
        CbxDstEnabled = new JComboBox<Enable>();
        CbxDstEnabled.setModel(new DefaultComboBoxModel<Enable>(Enable.values()));
        CbxDstEnabled.setFont(new Font("Dialog", Font.PLAIN, 12));
        CbxDstEnabled.setBounds(390, 320, 200, 24);
        getContentPane().add(CbxDstEnabled);
        
        separator_2 = new JSeparator();
        separator_2.setBounds(315, 296, 275, 8);
        getContentPane().add(separator_2);
        
    	JLabel lblMinute = new JLabel();
        lblMinute.setHorizontalAlignment( SwingConstants.RIGHT );
        lblMinute.setFont(new Font("Dialog", Font.PLAIN, 12));
        lblMinute.setText("Minute");
        lblMinute.setBounds( 15, 275, 75, 15 );
        getContentPane().add( lblMinute );
    	
    	CbxMinute = new JComboBox<String>();
    	CbxMinute.setFont(new Font("Sans", Font.PLAIN, 12));
    	CbxMinute.setBounds( 100, 270, 140, 24 );
    	getContentPane().add( CbxMinute );
    	
    	lblDstConfiguration = new JLabel( "DST Configuration" );
    	lblDstConfiguration.setHorizontalAlignment( SwingConstants.CENTER );
    	lblDstConfiguration.setBounds( 315, 275, 275, 15 );
    	getContentPane().add( lblDstConfiguration );
    	
    	lblSystemTime = new JLabel( "System Time" );
    	lblSystemTime.setHorizontalAlignment( SwingConstants.CENTER );
    	lblSystemTime.setBounds(44, 26, 193, 15);
    	getContentPane().add(lblSystemTime);
    	
    	lblNtpConfiguration = new JLabel( "NTP Configuration" );
    	lblNtpConfiguration.setHorizontalAlignment( SwingConstants.CENTER );
    	lblNtpConfiguration.setBounds(315, 26, 275, 15);
    	getContentPane().add(lblNtpConfiguration);
    	
    	separator = new JSeparator();
    	separator.setBounds(44, 47, 193, 8);
    	getContentPane().add(separator);
    	
    	lblDstOn = new JLabel( "DST ON" );
    	lblDstOn.setHorizontalAlignment( SwingConstants.CENTER );
    	lblDstOn.setBounds(390, 356, 95, 15);
    	getContentPane().add(lblDstOn);
    	
    	lblDstOff = new JLabel( "DST OFF" );
    	lblDstOff.setHorizontalAlignment( SwingConstants.CENTER );
    	lblDstOff.setBounds(495, 356, 95, 15);
    	getContentPane().add(lblDstOff);
    	
    	lblDstMonth = new JLabel();
    	lblDstMonth.setText("Month");
    	lblDstMonth.setHorizontalAlignment(SwingConstants.RIGHT);
    	lblDstMonth.setFont(new Font("Dialog", Font.PLAIN, 12));
    	lblDstMonth.setBounds( 255, 385, 125, 15 );
    	getContentPane().add( lblDstMonth );
    	
    	CbxDstOnMon = new JComboBox<Month>();
    	CbxDstOnMon.setModel( new DefaultComboBoxModel<Month>( Month. values() ) );
    	// Placeholder selections, overwritten by getDst during init.
    	CbxDstOnMon.setSelectedIndex( 0 );
    	CbxDstOnMon.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
    	CbxDstOnMon.setBounds(390, 380, 95, 24);
    	getContentPane().add(CbxDstOnMon);
    	
    	CbxDstOffMon = new JComboBox<Month>();
    	CbxDstOffMon.setModel( new DefaultComboBoxModel<Month>( Month. values() ) );
    	CbxDstOffMon.setSelectedIndex( 0 );
    	CbxDstOffMon.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );
    	CbxDstOffMon.setBounds( 495, 380, 95, 24 );
    	getContentPane().add( CbxDstOffMon );
    	
    	txtpnIfEnabledNtp = new JTextPane();
    	txtpnIfEnabledNtp.setEditable( false );
    	txtpnIfEnabledNtp.setBackground( UIManager.getColor( "Panel.background" ) );
    	txtpnIfEnabledNtp.setFont( new Font( "Dialog", Font.BOLD, 12 ) );
    	txtpnIfEnabledNtp.setText( "If enabled, the NTP server will be queried and the time set at startup, and again after each refresh period." );
    	txtpnIfEnabledNtp.setBounds(101, 425, 191, 105);
    	getContentPane().add(txtpnIfEnabledNtp);
    	
    	lblDayOfmonth = new JLabel();
    	lblDayOfmonth.setText("Day of Month");
    	lblDayOfmonth.setHorizontalAlignment(SwingConstants.RIGHT);
    	lblDayOfmonth.setFont(new Font("Dialog", Font.PLAIN, 12));
    	lblDayOfmonth.setBounds( 255, 435, 125, 15 );
    	getContentPane().add(lblDayOfmonth);
    
    	CbxDstOnDom = new JComboBox<DayOfMonth>();
    	CbxDstOnDom.setModel(new DefaultComboBoxModel<DayOfMonth>(DayOfMonth.values()));
    	CbxDstOnDom.setSelectedIndex(0);
    	CbxDstOnDom.setFont(new Font("Dialog", Font.PLAIN, 12));
    	CbxDstOnDom.setBounds(390, 430, 95, 24);
    	getContentPane().add(CbxDstOnDom);
    	
    	CbxDstOffDom = new JComboBox<DayOfMonth>();
    	CbxDstOffDom.setModel(new DefaultComboBoxModel<DayOfMonth>(DayOfMonth.values()));
    	CbxDstOffDom.setSelectedIndex(0);
    	CbxDstOffDom.setFont(new Font("Dialog", Font.PLAIN, 12));
    	CbxDstOffDom.setBounds(495, 430, 95, 24);
    	getContentPane().add(CbxDstOffDom);
    	
    	lblHour = new JLabel();
    	lblHour.setText("Hour");
    	lblHour.setHorizontalAlignment(SwingConstants.RIGHT);
    	lblHour.setFont(new Font("Dialog", Font.PLAIN, 12));
    	lblHour.setBounds( 255, 485, 125, 15 );
    	getContentPane().add(lblHour);
    	
    	CbxDstOnHr = new JComboBox<HourOfDay>();
    	CbxDstOnHr.setModel(new DefaultComboBoxModel<HourOfDay>(HourOfDay.values()));
    	CbxDstOnHr.setFont(new Font("Dialog", Font.PLAIN, 12));
    	CbxDstOnHr.setBounds(390, 480, 95, 24);
    	getContentPane().add(CbxDstOnHr);
    	
    	CbxDstOffHr = new JComboBox<HourOfDay>();
    	CbxDstOffHr.setModel(new DefaultComboBoxModel<HourOfDay>(HourOfDay.values()));
    	CbxDstOffHr.setFont(new Font("Dialog", Font.PLAIN, 12));
    	CbxDstOffHr.setBounds(495, 480, 95, 24);
    	getContentPane().add(CbxDstOffHr);
    	
    	// Tab order: the config button first, then the time fields, then the NTP block, then the
    	// DST on and off columns.
    	getContentPane().setFocusTraversalPolicy( new FocusTraversalOnArray(new Component[]{BtnUpdateConfig, EbxYear, CbxMonth, CbxDay, CbxHour, CbxMinute, BtnManualTimeSet, CbxNtpEnabled, EbxNtpServer, CbxNtpTimezone, EbxNtpRefresh, CbxDstEnabled, CbxDstOnMon, CbxDstOnDom, CbxDstOnHr, CbxDstOffMon, CbxDstOffDom, CbxDstOffHr}) );
    }
    
    // Variables declaration 
    private JTextField EbxYear;
    /**
     * Its items are the strings "0" to "59" added by the constructor.
     */
    private JComboBox<String> CbxMinute;
    private JComboBox<HourOfDay> CbxHour;
    /**
     * Item list rebuilt by initDaysOfMonth whenever the month length changes.
     */
    private JComboBox<String> CbxDay;
    private JComboBox<Month> CbxMonth;
    /**
     * Its foreground color doubles as the pending-edit indicator set by timeDataChanged.
     */
    private JButton BtnManualTimeSet;
    /**
     * Items are TimeZone constants; updateConfig writes the selected item's time_zone string.
     */
    private JComboBox<TimeZone> CbxNtpTimezone;
    private JLabel lblTimezone;
    private JButton BtnUpdateConfig;
    private JComboBox<Enable> CbxNtpEnabled;
    private JLabel lblNtp;
    private JTextField EbxNtpServer;
    private JLabel lblNtpServer;
    private JTextField EbxNtpRefresh;
    private JLabel lblRefreshTimedays;
    private JLabel lblSystemTime;
    private JSeparator separator;
    private JLabel lblNtpConfiguration;
    private JSeparator separator_1;
    private JLabel lblDstConfiguration;
    private JSeparator separator_2;
    private JComboBox<Enable> CbxDstEnabled;
    private JComboBox<Month> CbxDstOnMon;
    private JComboBox<Month> CbxDstOffMon;
    private JLabel lblDstOn;
    private JLabel lblDstOff;
    private JLabel lblDstMonth;
    private JLabel lblDayOfmonth;
    /**
     * Items are DayOfMonth constants; the selected constant's name is what reaches the device.
     */
    private JComboBox<DayOfMonth> CbxDstOnDom;
    private JComboBox<DayOfMonth> CbxDstOffDom;
	private JLabel lblDaylightSaving;
	private JLabel lblHour;
	private JComboBox<HourOfDay> CbxDstOnHr;
	private JComboBox<HourOfDay> CbxDstOffHr;
	private JTextPane txtpnIfEnabledNtp;
}
