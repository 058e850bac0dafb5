/*
 * Checks that the exception mapper turns each kind of exception into a response with the matching
 * HTTP status. The body is a JSON string whose error field is the exception's class name and whose
 * message field is bundle text combined with the exception's argument.
 */
package com.hp.magellan.servlet;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hp.magellan.exception.EntityNotFoundException;
import com.hp.magellan.exception.business.EntityDuplicatedException;
import com.hp.magellan.exception.business.IllegalParameterException;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class MagellanExceptionMapperTest {

    private final MagellanExceptionMapper mapper = new MagellanExceptionMapper();

    /**
     * The entity is cast to String, so the mapper returns its JSON already serialized.
     */
    private void assertMapped(Exception e, int status, String message) throws Exception {
        Response response = mapper.toResponse(e);
        assertEquals(status, response.getStatus());
        JsonNode body = new ObjectMapper().readTree((String) response.getEntity());
        assertEquals(e.getClass().getName(), body.get("error").asText());
        assertEquals(message, body.get("message").asText());
    }

    @Test
    public void mapsEachKindOfExceptionToItsStatusAndBundleText() throws Exception {
        assertMapped(new EntityNotFoundException("App Id: x"), 404, "Entity not found: App Id: x");
        assertMapped(new EntityDuplicatedException(), 409, "The entity already exists.");
        assertMapped(new IllegalParameterException("port"), 400, "Illegal parameter: port");
        // A plain RuntimeException gets 500 and a generic message that leaves out its own text.
        assertMapped(new RuntimeException("boom"), 500, "An internal error occurred.");
    }
}
