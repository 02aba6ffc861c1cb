/**
 * Answer of the SMS billing service to a purchase.
 */
public interface GameCallback
{
	/** Called once a purchase ends: true when it was paid. */
	public void onDialogResult(boolean success);
}
