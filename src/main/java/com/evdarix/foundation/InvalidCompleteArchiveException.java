/*
 * IOException subtype that unpackTo throws for any failure while extracting an archive.
 */
package com.evdarix.foundation;

import java.io.IOException;

public class InvalidCompleteArchiveException extends IOException
{
	private static final long serialVersionUID = 1L;

	public InvalidCompleteArchiveException(String reason)
	{
		super(reason);
	}
}
