package app.ble.gatt;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * Runs tasks on the calling thread; tasks submitted while another one runs are
 * queued and run afterwards, the most recently queued first.
 */
public class TraceListener implements Executor
{
	private ArrayList<Runnable> queue	= new ArrayList<>();
	private boolean dispatching 	= false;

	/**
	 * Not reentrant across runs. A task that calls execute() only queues its task, and the outer
	 * loop picks it up next.
	 */
	@Override
	public void execute(Runnable runnable)
	{
		queue.add(runnable);
		if (!dispatching)
		{
			while (!queue.isEmpty())
			{
				// Takes from the end of the list, so the newest queued task runs first.
				Runnable r = queue.remove(queue.size() - 1);
				dispatching = true;
				try
				{
					r.run();
				}
				finally
				{
					dispatching = false;
				}
			}
		}
	}
}
