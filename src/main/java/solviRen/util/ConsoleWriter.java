package solviRen.util;

/**
 * The microkernel's default Writer, printing to standard output.
 */
public class ConsoleWriter extends FinishableWriter
{
}
