/**
 * Declares no members; its instances carry no state.
 */
public final class TriggerMoveTo {
}
