package cw.cex.integrate;

/**
 * Marks an object that is registered with the global config.
 */
public interface IGlobalConfigListener
{
}
