/*
 * Turns any exception thrown while handling a request into an HTTP response, logging it at error
 * level first. MagellanException subtypes get a status from getStatus, and Jackson 1 parse and
 * unknown-property errors become 400 with a localized MagellanMessage. A WebApplicationException
 * keeps its own response, and everything else becomes 500. Every response built here carries the
 * same JSON body from toJson, naming the exception class, a user-facing message and the raw
 * exception message.
 */
package com.hp.magellan.servlet;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.hp.magellan.exception.EntityNotFoundException;
import com.hp.magellan.exception.MagellanException;
import com.hp.magellan.exception.SafeSubnetDuplicatedException;
import com.hp.magellan.exception.business.BusinessException;
import com.hp.magellan.exception.business.EntityDuplicatedException;
import com.hp.magellan.message.MagellanBundleKey;
import com.hp.magellan.message.MagellanMessage;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.exc.UnrecognizedPropertyException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An ExceptionMapper used to handle {@link MagellanException}s.
 * <p>
 * This class maps an exception raised while handling a request to an HTTP response.
 * </p>
 */
@Provider
public class MagellanExceptionMapper implements ExceptionMapper<Exception> {

    private static final Logger log = LoggerFactory.getLogger(MagellanExceptionMapper.class);

    /** Mapping from exception to an HTTP response. */
    @Override
    public Response toResponse(Exception e) {
        log.error("exception raised", e);
        if (e instanceof MagellanException) {
            return handleMagellanException((MagellanException) e);
        } else if (e instanceof JsonParseException) {
            return handleJsonProcessingException((JsonParseException) e);
        } else if (e instanceof UnrecognizedPropertyException) {
            return handleUnrecognizedPropertyException((UnrecognizedPropertyException) e);
        } else if (e instanceof WebApplicationException) {
            // Its response is passed through unchanged, without the JSON body the other branches
            // build.
            return ((WebApplicationException) e).getResponse();
        }

        // Any other exception gets a 500 whose message is the generic internal-error text, though
        // detailMessage still carries e.getMessage().
        return handleException(e);

    }

    private Response handleUnrecognizedPropertyException(UnrecognizedPropertyException e) {
        // The unknown property's name is filled into the INVALID_PARAMETER message, so a body with
        // an unexpected field is reported by that field's name.
        return Response.status(BAD_REQUEST)
                .entity(toJson(MagellanMessage.get(MagellanBundleKey.INVALID_PARAMETER, e.getUnrecognizedPropertyName()).format(), e))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private Response handleMagellanException(MagellanException e) {
        Status status = getStatus(e);

        // Uses the exception's localized message as message, while toJson adds getMessage() as
        // detailMessage.
        String json = toJson(e.getLocalizedMessage(), e);

        return Response.status(status)
                .entity(json)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private Response handleJsonProcessingException(JsonParseException e) {
        return Response.status(BAD_REQUEST)
                .entity(toJson(MagellanMessage.get(MagellanBundleKey.JSON_PARSE_ERROR).format(), e))
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private Response handleException(Exception e) {
        String json = toJson(MagellanMessage.get(MagellanBundleKey.INTERNAL_ERROR).format(), e);

        return Response.status(Status.INTERNAL_SERVER_ERROR)
                .entity(json)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }

    private Response.Status getStatus(MagellanException ex) {
        Status result;

        // The specific subtypes are tested before BusinessException, so if one of them also
        // extends it, it still gets 404 or 409; for example, an EntityNotFoundException yields 404
        // Not Found.
        if (ex instanceof EntityNotFoundException) {
            result = Status.NOT_FOUND;
        } else if (ex instanceof EntityDuplicatedException) {
            result = Status.CONFLICT;
        } else if (ex instanceof SafeSubnetDuplicatedException) {
            result = Status.CONFLICT;
        } else if (ex instanceof BusinessException) {
            result = Status.BAD_REQUEST;
        } else {
            result = Status.INTERNAL_SERVER_ERROR;
        }

        return result;
    }

    private String toJson(String message, Throwable e) {
        ObjectNode r = new ObjectMapper().createObjectNode();

        r.put("error", e.getClass().getName());
        r.put("message", message);
        // Jackson writes a null getMessage() as JSON null, so detailMessage is then present with a
        // null value.
        r.put("detailMessage", e.getMessage());

        return r.toString();
    }

}
