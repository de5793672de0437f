package ch.itrust.pareto.baselibrary;

/**
 * Permissions used by the library files.
 */
public final class Manifest {
	/**
	 * Permission name needed for receiving C2D messages.
	 */
	public static final class permission {
		public static final String C2D_MESSAGE = "com.telnolor.pareto.permission.C2D_MESSAGE";
	} 
}
