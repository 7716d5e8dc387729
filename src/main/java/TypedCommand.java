/**
 * A tagged union holding one command object. Each public constructor stores its argument with a
 * fixed kind from 0 to 5, so readers can test kind before casting object.
 */
public final class TypedCommand {
    final int    kind;
    final Object object;
    
    private TypedCommand( int kind, Object value )
    {
        this.kind = kind;
        object = value;
    }

    public TypedCommand( NewViewController new_view_ctrl )
    {
        this( 0 , new_view_ctrl );
    }

    public TypedCommand( PostRender post_render )
    {
        this( 1 , post_render );
    }

    public TypedCommand( PostUpdate post_update )
    {
        this( 2 , post_update );
    }

    public TypedCommand( TriggerMove trigger_move )
    {
        this( 3 , trigger_move );
    }

    public TypedCommand( TriggerMoveTo trigger_move_to )
    {
        this( 4 , trigger_move_to );
    }

    public TypedCommand( ScriptHeader script_header )
    {
        this( 5 , script_header );
    }
}
