/*
 * Form item that asks its parent menu to open its stored next menu on key -6, -5 or 53, and always
 * returns true.
 */
package unnamed;

public final class MenuItemAction extends FormItem
{
    public MenuItemAction( final String label, final ScrollMenu nextMenu )
    {
        super( label );
        this.menu = nextMenu;
    }

    public final boolean handleKey( final int key )
    {
        if( key == -6 || key == -5 || key == 53 )
        {
            parentScreen.openScreen( this.menu );
        }

        return true;
    }

    public ScrollMenu menu;
}
