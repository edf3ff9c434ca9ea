package org.valnerex.hybrid;

/**
 * A plugin that registers its own commands.
 */
public interface QCPlugin
{

	/**
	 * Create Mapping of commands
	 */
	public void mapCommands();
}
