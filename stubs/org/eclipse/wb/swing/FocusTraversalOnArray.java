// Stand-in for WindowBuilder's org.eclipse.wb.swing.FocusTraversalOnArray, which no
// registry serves: a focus traversal policy that moves through the given components
// in array order, forward and back, wrapping at the ends, and passes over those
// that can't take the focus now (disabled, hidden).
package org.eclipse.wb.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Arrays;

public class FocusTraversalOnArray extends FocusTraversalPolicy {
	
	private final Component[] components;
	
	public FocusTraversalOnArray( Component[] components )
	{
		this.components = components;
	}
	
	// the first component from index on, stepping by step, that can take the focus
	private Component next( int index, int step )
	{
		for ( int i = 0; i < components.length; i++ ) {
			Component c = components[ Math.floorMod( index + i * step, components.length ) ];
			
			if ( c.isEnabled() && c.isVisible() && c.isFocusable() ) {
				return c;
			}
		}
		
		return null;
	}
	
	@Override
	public Component getComponentAfter( Container root, Component c )
	{
		return next( Arrays.asList( components ).indexOf( c ) + 1, 1 );
	}
	
	@Override
	public Component getComponentBefore( Container root, Component c )
	{
		return next( Arrays.asList( components ).indexOf( c ) - 1, -1 );
	}
	
	@Override
	public Component getFirstComponent( Container root )
	{
		return next( 0, 1 );
	}
	
	@Override
	public Component getLastComponent( Container root )
	{
		return next( -1, -1 );
	}
	
	@Override
	public Component getDefaultComponent( Container root )
	{
		return getFirstComponent( root );
	}
}
