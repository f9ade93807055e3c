package ralvovan.core.constant;

/**
 * Names of the core's parameters.
 */
public interface ParamNames
{
}
