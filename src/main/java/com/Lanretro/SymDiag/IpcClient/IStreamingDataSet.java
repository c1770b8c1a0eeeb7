package com.Lanretro.SymDiag.IpcClient;

import java.io.IOException;
import java.io.Writer;

/**
 * A data set that writes its JSON while it is read, rather than building it in memory first.
 */
public interface IStreamingDataSet {
	String dataType();
	void writeJson(Writer writer) throws IOException;
}
