/*
 * IOException subtype that unpackTo throws when an archive entry cannot be written out.
 */
package com.evdarix.foundation;

import java.io.IOException;

public class DiskIOException extends IOException
{
	private static final long serialVersionUID = 1L;

	public DiskIOException(String reason)
	{
		super(reason);
	}
}
