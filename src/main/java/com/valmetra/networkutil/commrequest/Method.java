/*
 * String constants naming request modes. NetWorkUtil stores one of them in current, and
 * builderRequest matches it with equals to pick a CommRequest factory.
 */
package com.valmetra.networkutil.commrequest;

public class Method {
    public final static  String   get="get";
    public final static  String   post="post";
    public final static  String   postString="postString";
    public final static  String   postJson="postJson";
    public final static  String   postFile="postFile";
    public final static  String   postMuilt="postMuilt";
    public final static  String   posto="posttype";
    public final static  String   put="put";
    public final static  String   delete="delete";

}
