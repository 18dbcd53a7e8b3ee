package com.bravazo.flickfolio.operations;

/**
 * The older name of SnapBasicOperations, kept for the classes written against it
 * (FlickrImageOperations, FlickrUploadOperations, SnapStatOperations): the same REST address and
 * error mapping. FlickrUploadOperations maps upload errors with its own processError.
 */
public class FlickrBasicOperations extends SnapBasicOperations {
}
