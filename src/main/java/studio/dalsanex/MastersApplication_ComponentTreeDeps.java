/*
 * An empty final class with no members, state or behavior.
 */
package studio.dalsanex;

public final class MastersApplication_ComponentTreeDeps {
}
