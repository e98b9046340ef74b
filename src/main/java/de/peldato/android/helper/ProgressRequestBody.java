package de.peldato.android.helper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/** Wraps a request body and reports each chunk of it as it is written to the connection */
public class ProgressRequestBody extends RequestBody {
	private final RequestBody mBody;
	private final ProgressListener mListener;

	public ProgressRequestBody(RequestBody body, ProgressListener listener) {
		mBody = body;
		mListener = listener;
	}

	@Override
	public MediaType contentType() {
		return mBody.contentType();
	}

	@Override
	public long contentLength() throws IOException {
		return mBody.contentLength();
	}

	@Override
	public void writeTo(BufferedSink sink) throws IOException {
		BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
			@Override
			public void write(Buffer source, long byteCount) throws IOException {
				super.write(source, byteCount);
				mListener.onBytesWritten(byteCount);
			}
		});
		mBody.writeTo(countingSink);
		// hands the last buffered bytes on, so every byte is reported
		countingSink.flush();
	}

	/** Receives the number of bytes written since the last call */
	public interface ProgressListener {
		void onBytesWritten(Long increment);
	}
}
