// Stand-in for the actor's message consumer (AuthHandler kind 1); only stored.
package actor;

public interface MessageConsumer {}
