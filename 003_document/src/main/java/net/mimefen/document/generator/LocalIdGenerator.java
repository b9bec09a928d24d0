package net.mimefen.document.generator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.mimefen.id.SessionId;
import net.mimefen.id.SnowFlake;
import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.ws.rest.document.id.DocumentId;
import net.mimefen.ws.rest.document.id.HistoryId;
import net.mimefen.ws.rest.document.id.RefDocumentId;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Issues document ids and keeps the revision state of each id in memory, keyed by the base id. The
 * state lives only as long as this object.
 */
public class LocalIdGenerator extends AbstractIdGenerator {

	private final ConcurrentHashMap<String, HistoryState> histories;
	private final IdType type;
	private final SnowFlake snowFlake;

	public LocalIdGenerator() {
		this(IdType.UUID);
	}

	public LocalIdGenerator(@NotNull IdType type) {
		this.histories = new ConcurrentHashMap<>();

		this.type = type;

		// The snowflake epoch is midnight of a fixed day in the system zone, so ids made after a
		// restart never repeat those of earlier days. For example, an epoch second of 1700000000
		// gives 1700000000000 ms.
		ZonedDateTime epochStart = LocalDate.of(2020, 1, 1).atStartOfDay(ZoneId.systemDefault());
		long epochInMillis = epochStart.toEpochSecond() * 1000;

		this.snowFlake = new SnowFlake(1, epochInMillis);

	}

	@Override
	public void shutdown() {
		/* Nothing to do */
	}

	/**
	 * Generates the next id
	 *
	 * @return generated document id
	 */
	@Override
	public @NotNull String generateId(@NotNull final SessionId sessionId) {
		String uniqueId;
		switch (type) {
			case SNOWFLAKE:
				// The hex form of a long has at most 16 digits, so padding yields a fixed
				// 16-character id. For example, 0x1a becomes "000000000000001a".
				uniqueId = StringUtils.leftPad(Long.toHexString(snowFlake.nextId()), 16, "0");
				break;

			case UUID:
			default:
				// Removing the hyphens leaves 32 hex characters.
				uniqueId = UUID.randomUUID().toString().replace("-", "");
				break;
		}
		// The id is registered with its session so revision lookups can find it. A repeated id
		// replaces the earlier state.
		this.histories.put(uniqueId, new LocalHistoryState(sessionId));

		return uniqueId;
	}

    /**
     * Generates the next revision of a document id
     *
     * @return the generated document id
     */
	public DocumentId generateRevision(@NotNull DocumentId documentId) throws ResultException {
		// Only the base id is used for the lookup. The revision part of the key is ignored here.
		HistoryState history = this.histories.get(documentId.getId());

		if (history == null) {
			throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
		}

		return RefDocumentId.create(documentId.getId(), history.increment());
	}

    /**
     * Removes the id
     */
	public void removeId(@NotNull final DocumentId documentId) throws ResultException {
		// Removing an unknown or already removed id throws rather than passing silently.
		HistoryState removed = this.histories.remove(documentId.getId());

		if (removed == null) {
			throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
		}
	}

	public void removeId(@NotNull SessionId sessionId) throws ResultException {
		// Iteration over the concurrent map is weakly consistent, so removing entries inside the
		// loop does not throw ConcurrentModificationException.
		for (Map.Entry<String, HistoryState> entry : this.histories.entrySet()) {
			HistoryState history = entry.getValue();

			if (history.getSessionId().equals(sessionId)) {
				// The stored key is parsed back into the document id the single-document
				// overload expects.
				removeId(RefDocumentId.parse(entry.getKey()));
			}
		}
	}

	public int getMaxRevision(@NotNull DocumentId documentId) throws ResultException {
		HistoryState history = this.histories.get(documentId.getId());

		if (history == null) {
			throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
		}

		return history.getMaximum();
	}

	public HistoryId getActiveRevision(@NotNull DocumentId documentId) throws ResultException {
		HistoryState history = this.histories.get(documentId.getId());

		if (history == null) {
			throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
		}

		return history.getActive();
	}

	public void changeActiveRevision(@NotNull DocumentId documentId) throws ResultException {
		HistoryState history = this.histories.get(documentId.getId());

		if (history == null) {
			throw new ResultException(Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID));
		}

		// The new active revision is taken from the history part of the given key.
		history.setActive(documentId.getHistoryId().getId());
	}

}
