package com.draterio.apputils.providers.dataprovider;

import java.util.LinkedList;

/**
 * Hand-off between callers and the executor thread. All access happens under the list's monitor.
 */
final class DbStatementQueue
{
	private LinkedList<DbStatementContainer> queue;
	
	DbStatementQueue()
	{
		queue = new LinkedList<>();
	}

	// A type of -1 places the operation first in the queue, any other value last
	synchronized void addOperation(DbStatementContainer op, int type)
	{
		synchronized (queue) 
		{
			if(op != null)
			{
				if(type != -1)
				{
					queue.addLast(op);
				}
				else
				{
					queue.addFirst(op);
				}
			}
			
			// Wakes one waiting thread, even when op is null, so it rescans the queue.
			queue.notify();
		}	
	}
	
	DbStatementContainer getFirstOperation(String txId) throws InterruptedException
	{
		synchronized (queue) 
		{
			DbStatementContainer op = null;
			while(op == null)
			{
				// If running in the context of a transaction, 
				// only statements originating from within this 
				// transaction may be executed.
				if(txId != null)
				{
					int len = queue.size();
					for(int i = 0; i < len; i++)
					{
						// Statements from other transactions, or from none, are skipped and keep
						// their order.
						if(txId.equals(queue.get(i).txId))
						{
							op = queue.remove(i);
							break;
						}
					}
				} 
				else if(queue.size() > 0)
				{
					op = queue.removeFirst();
				}
			
				// If no matching statement was found, try again after a new statement is added
				if(op == null)
				{
					// Releases the monitor while waiting, so addOperation can proceed.
					queue.wait();
				}
			}
			
			return op;		
		}
	}
}
