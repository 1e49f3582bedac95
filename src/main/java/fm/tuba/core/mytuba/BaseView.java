/*
 * Base for the panels shown inside MyTubaActivity. It finds the panel's root view by id and runs
 * account API calls behind the activity's progress display, whose cancel action cancels the
 * running call. Subclasses give their pause and resume handling and the panel to go back to.
 */
package fm.tuba.core.mytuba;

import android.view.View;

import fm.tuba.core.MyTubaActivity;
import fm.tuba.core.api.AccountAPI;

public abstract class BaseView
{	
	public BaseView(MyTubaActivity myTuba, int toplevelViewId)
	{
		this.myTuba = myTuba;
		this.root = this.myTuba.findViewById(toplevelViewId);
	}
	
	protected void startWithProgress( int messageId, final AccountAPI.AccountAPICall call )
	{
		startWithProgress(getString(messageId), call);
	}
	
	/**
	 * The progress display is shown first and carries a cancel hook for this call; only then is
	 * the call started.
	 */
	protected void startWithProgress( String message, final AccountAPI.AccountAPICall call )
	{
		myTuba.showProgress(message, new Runnable()
		{
			@Override
			public void run()
			{
				if (call != null)
				{
					call.cancel();
				}
			}
		});
		
		call.start();
	}
	
	public String getString( int id )
	{
		return myTuba.getString(id);
	}
	
	abstract public int getBackToViewId();
	
	abstract public void onPause();
	
	abstract public void onResume();
	
	protected MyTubaActivity myTuba;
	protected View root;
}
