/*
 * Exercises the REST error layer and document id parsing. An ExceptionBean built from a Result
 * formats its message and survives a JSON round trip. WebserviceException, used as an exception
 * mapper, turns a wrapped Result into a 404 JSON response that carries the cause's stack trace.
 * RefDocumentId splits "id-revision" strings and rejects malformed ids with specific error codes.
 * assertError checks each rejection against the Error whose code the thrown WebserviceException
 * carries.
 */
package net.mimefen.ws.rest;

import static org.junit.jupiter.api.Assertions.*;

import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.IOException;

import net.mimefen.result.Error;
import net.mimefen.result.Result;
import net.mimefen.result.ResultException;
import net.mimefen.utils.json.JsonHelper;
import net.mimefen.ws.rest.document.id.HistoryId;
import net.mimefen.ws.rest.document.id.RefDocumentId;
import net.mimefen.ws.rest.exception.ExceptionBean;
import net.mimefen.ws.rest.exception.WebserviceException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class RestTest {

    /**
     * Passes only when the executable throws a WebserviceException whose bean holds the code of
     * the given error; any other exception type fails the test.
     */
    private static void assertError(Error error, Executable executable) {
        WebserviceException exception = assertThrows(WebserviceException.class, executable);
        assertEquals(error.getCode(), exception.getExceptionBean().getErrorCode());
    }

    @Test
    void jsonHelper() throws Exception {
        ExceptionBean bean = new ExceptionBean(Result.build(Error.FILE_STORAGE_FILE_NAME).addParameter("LOCAL")
                .addParameter("a.pdf").addParameter("denied"));
        // The three parameters fill the message template in order: storage name, file name and
        // reason.
        assertEquals("LOCAL: Invalid file 'a.pdf': denied", bean.getErrorMessage());

        String json = JsonHelper.toJson(bean, true);
        // The pretty form (second argument true) starts with a root object named ExceptionBean and
        // leaves the stack trace out.
        assertTrue(json.startsWith("{\n  \"ExceptionBean\": {"), json);
        assertFalse(json.contains("stackTrace"));
        // Reading back with the same flag expects that wrapper, so the message and the code
        // survive the round trip.
        ExceptionBean copy = JsonHelper.fromJson(json, ExceptionBean.class, true);
        assertEquals(bean.getErrorMessage(), copy.getErrorMessage());
        assertEquals(Error.FILE_STORAGE_FILE_NAME.getCode(), copy.getErrorCode());

        // Truncated JSON is reported as a ResultException with PARAMETER_VALUE_ERROR rather than
        // as a parser exception.
        ResultException exception = assertThrows(ResultException.class,
                () -> JsonHelper.fromJson("{\"errorCode\":", ExceptionBean.class, false));
        assertEquals(Error.PARAMETER_VALUE_ERROR.getCode(), exception.getResult().getCode());
        assertTrue(exception.getMessage().startsWith("Invalid parameter value - "), exception.getMessage());
    }

    @Test
    void webserviceExceptionResponse() {
        // The IOException becomes the cause, and its text must appear in the bean's stack trace
        // below.
        WebserviceException exception = new WebserviceException(
                Result.build(Error.WEBSERVICE_INVALID_DOCUMENT_ID, new IOException("gone")));
        // The mapper answers for the exception it is given
        Response response = new WebserviceException().toResponse(exception);
        assertEquals(Response.Status.NOT_FOUND.getStatusCode(), response.getStatus());
        assertEquals(MediaType.APPLICATION_JSON_TYPE, response.getMediaType());
        assertTrue(response.getHeaders().containsKey(HttpHeaders.EXPIRES));
        ExceptionBean body = (ExceptionBean) response.getEntity();
        assertEquals(Error.WEBSERVICE_INVALID_DOCUMENT_ID.getCode(), body.getErrorCode());
        assertEquals("Invalid document id", body.getErrorMessage());
        assertTrue(body.getStackTrace().contains("gone"));

        // An exception built without a Result maps to 400 with no body.
        Response bare = exception.toResponse(new WebserviceException());
        assertEquals(Response.Status.BAD_REQUEST.getStatusCode(), bare.getStatus());
        assertNull(bare.getEntity());
    }

    @Test
    void documentAndHistoryIds() {
        // Without a dash, the whole string is the id and there is no history id.
        RefDocumentId plain = RefDocumentId.parse("abc");
        assertEquals("abc", plain.getFullId());
        assertFalse(plain.hasHistoryId());
        // "abc-3" splits at the dash into id "abc" and history id 3, and create("abc", 3) gives an
        // equal object.
        RefDocumentId revision = RefDocumentId.parse("abc-3");
        assertEquals("abc", revision.getId());
        assertEquals(3, revision.getHistoryId().getId());
        assertEquals("abc-3", revision.getFullId());
        assertEquals(revision, RefDocumentId.create("abc", 3));
        // A trailing dash with nothing after it is accepted and dropped from the full id.
        assertEquals("abc", RefDocumentId.parse("abc-").getFullId());

        // An empty id, a missing id before the dash, more than one dash and a negative history id
        // all count as invalid document ids.
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> RefDocumentId.parse(""));
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> RefDocumentId.parse("-3"));
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> RefDocumentId.parse("a-b-3"));
        assertError(Error.WEBSERVICE_INVALID_DOCUMENT_ID, () -> RefDocumentId.create("abc", -1));
        // A non-numeric revision is an invalid history id, not an invalid document id.
        assertError(Error.WEBSERVICE_INVALID_HISTORY_ID, () -> RefDocumentId.parse("abc-x"));
        // With the second argument false, history ids are refused, except 0, which reads as no
        // revision, as the next line shows.
        assertError(Error.WEBSERVICE_HISTORY_ID_NOT_SUPPORTED, () -> RefDocumentId.parse("abc-2", false));
        assertEquals("abc", RefDocumentId.parse("abc-0", false).getFullId());
        // A value larger than Integer.MAX_VALUE is rejected as an invalid history id.
        assertError(Error.WEBSERVICE_INVALID_HISTORY_ID, () -> HistoryId.build("99999999999"));
    }
}
