package ralvovan.core.constant;

/**
 * Types of the core's relay sockets.
 */
public interface CoreTypes
{
}
