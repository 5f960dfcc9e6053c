package unnamed;

/* -----------------------------------------------------------------------------

This class provides an interface used to push and read
integer values from a stack
 ----------------------------------------------------------------------------- */

public final class IntStack 
{
	/* -------------------------------------------------------------------------
	Declara los atributos para el manejo del objeto
	 ------------------------------------------------------------------------- */
	private  int nTop;
	/**
	 * The stack grows by this fixed step each time, not by doubling.
	 */
	private int nBySteps;
	private int nCapacity;
	 
	private int anValue[];
	
	/** Constructor that takes the step by which the stack
	grows. While pushing values and the stack is full we
	increment the size of the stack with this initialValue
	*/
	public IntStack(int initialValue)
	{
		nBySteps = initialValue;
		nCapacity = 16 + 1;
		anValue = new int[nCapacity];
		nTop = -1;
	}
	
	/** Default constructor */
	public IntStack() 
	{
		nBySteps = 5; /* how much to grow by */
		nCapacity = 16 + 1; /* start capacity */
		anValue = new int[nCapacity];
		nTop = -1;
	}
	
	/** Push a element at the top of the stack */
	public final void push( int value) 
	{
		ensureCapacity( 1);
		nTop++;
		anValue[nTop] = value;
	}

	/** Verify that there is enough space to add new values in the
	given internal array. If there is enough space we do nothing,
	otherwise we increment the current space of the stack.
	*/
	private void ensureCapacity( int value) 
	{
		if (nTop >= nCapacity || (value >= nCapacity - nTop)) {
			int nNewValue[] = new int[nCapacity + nBySteps];
			for (int i = 0; i <= nTop; i++) {
				nNewValue[i] = anValue[i];
			}

			anValue = nNewValue;
			nCapacity = nCapacity + nBySteps;
		}
	}
	
	/** Get a value from the given position*/
	public final int get( int nIndex) 
	{
		// Returns -1 for an index above the top, which a stored -1 cannot be told apart from.
		if (nTop < nIndex) { 
			return(-1);
		}
		return(anValue[nIndex]);
	}
	
	/** Removes all elements from the stack */
	public final void clear()
	{
		// Keeps the array, so capacity is not released.
		nTop = -1;
	}
}
