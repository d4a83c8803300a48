// Stand-in for the secure-storage plug-in's holder of the stored algorithm markers; here it is only passed along.
package support;

public class Holder {}
