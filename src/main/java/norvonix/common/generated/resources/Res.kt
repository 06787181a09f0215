package norvonix.common.generated.resources

/**
 * Root of the resource accessors. The Maven build has no resource generator, so this object, the
 * accessor files beside it and the collectors are kept by hand; the files themselves live under
 * src/main/resources/composeResources/norvonix.common.generated.resources/.
 */
public object Res {
    public object drawable

    public object string

    public object font

    public object array

    public object plurals
}
