package at.syvefen.NgMPPS;

import akka.actor.UntypedActor;
import akka.event.Logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test logger for Akka (see application.conf): records the errors actors raise, such as exceptions in onReceive. */
public class ActorErrors extends UntypedActor {

	public static final List<Logging.Error> errors = new CopyOnWriteArrayList<Logging.Error>();

	@Override
	public void onReceive(Object msg) {
		if (msg instanceof Logging.InitializeLogger)
			getSender().tell(Logging.loggerInitialized(), getSelf());
		else if (msg instanceof Logging.Error)
			errors.add((Logging.Error) msg);
	}
}
