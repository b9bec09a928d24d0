package net.mimefen.session.generator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import net.mimefen.id.SessionId;
import net.mimefen.id.SnowFlake;
import net.mimefen.session.storage.SessionStorage;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Session id generator based on snowflake.
 */
public class SnowFlakeSessionIdGenerator extends AbstractSessionIdGenerator {
    /**
     * Snowflake.
     */
    private final SnowFlake snowFlake;

    /**
     * Create a new instance.
     */
    public SnowFlakeSessionIdGenerator() {
        // The epoch passed to SnowFlake is local midnight of a fixed day, in milliseconds, and
        // depends on the system time zone. Being fixed, ids made after a restart never repeat
        // those of earlier days.
        ZonedDateTime epochStart = LocalDate.of(2020, 1, 1).atStartOfDay(ZoneId.systemDefault());
        long time = epochStart.toEpochSecond() * 1000;

        snowFlake = new SnowFlake(SnowFlake.createNodeId(), time);
    }

    /**
     * Create a new unique session id.
     *
     * @param sessionStorage Session cache.
     * @return a new session id.
     */
    @Override
    public @NotNull SessionId createId(SessionStorage sessionStorage) {
        // The storage is not consulted here. Padding gives every id 16 lowercase hex digits, e.g.
        // 0x1A2B becomes "0000000000001a2b"; a long never needs more than 16.
        return SessionId.create(StringUtils.leftPad(Long.toHexString(snowFlake.nextId()), 16, "0"));
    }

    /**
     * Shutdown generator.
     */
    @Override
    public void shutdown() {
        /*do nothing*/
    }

}
