package ma.berexia.benrkia.async.handlers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;

import ma.berexia.benrkia.helpers.Converter;

import org.xml.sax.SAXException;

/**
 * Reads rows as the sync handler does, without width padding, and puts a job on jobsQueue for
 * every batchSize rows; the rows left at the end make the last batch.
 */
public class SheetHandler extends ma.berexia.benrkia.handlers.SheetHandler {

	private final BlockingQueue<Runnable> jobsQueue;
	private final int batchSize;
	private final Converter converter;
	private final Object[] options;
	private List<String> batch = new ArrayList<>();
	private CountDownLatch previousJob = new CountDownLatch(0);

	public SheetHandler(BlockingQueue<Runnable> jobsQueue, int batchSize, List<String> sharedStrings,
			List<String> sharedStyles, Converter converter, Object... options) {
		super(sharedStrings, sharedStyles, 1);
		this.jobsQueue = jobsQueue;
		this.batchSize = batchSize;
		this.converter = converter;
		this.options = options;
	}

	@Override
	protected void addRow(String line) throws SAXException {
		batch.add(line);
		if (batch.size() == batchSize)
			putJob();
	}

	@Override
	public void endDocument() throws SAXException {
		if (!batch.isEmpty())
			putJob();
		super.endDocument();
	}

	private void putJob() throws SAXException {
		List<String> rows = batch;
		batch = new ArrayList<>();
		CountDownLatch before = previousJob;
		CountDownLatch done = new CountDownLatch(1);
		previousJob = done;
		try {
			// Each job waits for the batch before it, so a sheet's batches are written in order.
			jobsQueue.put(() -> {
				try {
					before.await();
					converter.apply(rows, options);
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
				} finally {
					done.countDown();
				}
			});
		} catch (InterruptedException e) {
			throw new SAXException(e);
		}
	}
}
