/**
 * Type of Rocky.screenManager, a field that nothing in the game reads or sets.
 */
public final class ScreenManager
{
}
