/*
 * Callers pass one untyped argument and get one untyped result back, so they must cast both
 * themselves.
 */
package functions;

// Callback de um argumento; quem o implementa pode lançar exceções checadas
public interface Callback {
    Object accept(Object p) throws Exception;
}
