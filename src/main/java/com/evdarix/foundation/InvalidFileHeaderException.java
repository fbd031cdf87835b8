/*
 * IOException subtype used when a tar entry's header, body or path is invalid.
 */
package com.evdarix.foundation;

import java.io.IOException;

public class InvalidFileHeaderException extends IOException
{
	private static final long serialVersionUID = 1L;

	public InvalidFileHeaderException(String reason)
	{
		super(reason);
	}
}
