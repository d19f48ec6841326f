/*
 * Empty abstract base that implements DMCommandHandler and adds no members of its own.
 */
package com.elrero.agent.common;

public abstract class AbstractDMCommandHandler implements DMCommandHandler {
}
