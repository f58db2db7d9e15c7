/*
 * Runnable that runs the given Engine's Main loop on whichever thread executes it.
 */
package com.dalnenex.aquamotoracing2.premium;

public class MainThread implements Runnable 
{
	private Engine engine;
	
	MainThread(Engine engine)
	{
		this.engine = engine;
	}
	
	@Override
	public void run()
	{
		engine.Main();
	}
}
