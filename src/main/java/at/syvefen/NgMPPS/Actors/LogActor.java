/*
 * Actor that logs every received message at warn level, prefixed with its sender; a collection is
 * logged as a header line followed by one indented line per element.
 */
package at.syvefen.NgMPPS.Actors;

import akka.actor.UntypedActor;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogActor extends UntypedActor {
	
	static final Logger mLogger = LoggerFactory.getLogger(LogActor.class);

	@Override
	public void onReceive(Object msg) throws Exception {
		// Any Collection, whatever its element type, takes the multi-line path; every other
		// message is logged through its toString on a single line.
		if (msg instanceof Collection<?>) {
			mLogger.warn(getSender() + ": ");
			Iterable<?> it = (Collection<?>) msg;
			for (Object o : it) {
				mLogger.warn("   - " + o.toString());
			}
		} else {
			mLogger.warn(getSender() + ": " + msg.toString());
		}

	}
}
