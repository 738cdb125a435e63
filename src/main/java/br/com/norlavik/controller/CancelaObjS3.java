package br.com.norlavik.controller;

import br.com.norlavik.model.ConfigSessao;
import br.com.norlavik.util.S3ClientFactory;

import java.util.List;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.DeleteObjectsRequest;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;

/** Removes objects of the current order from the bucket; an S3Exception reaches the caller. */
public class CancelaObjS3 {

    /** Deletes those keys, or with null every object under "<_numero_os>/". */
    public void limpaServidor(List<ObjectIdentifier> chaves) {
        String bucket = ConfigSessao.getPropriedade("bucketName");
        // The client is closed when the method ends, also when a request throws.
        try (S3Client s3 = S3ClientFactory.createS3Client()) {
            // With null keys, the paginator goes through every page of the listing. An empty list
            // sends no delete request.
            List<ObjectIdentifier> lista = chaves != null ? chaves
                    : s3.listObjectsV2Paginator(b -> b.bucket(bucket).prefix(ConfigSessao.getPropriedade("_numero_os") + "/"))
                            .contents().stream().map(o -> ObjectIdentifier.builder().key(o.key()).build()).toList();
            // One request takes at most 1000 keys.
            for (int i = 0; i < lista.size(); i += 1000) {
                // For example, 2500 keys go out as requests of 1000, 1000 and 500.
                Delete delete = Delete.builder().objects(lista.subList(i, Math.min(i + 1000, lista.size()))).build();
                s3.deleteObjects(DeleteObjectsRequest.builder().bucket(bucket).delete(delete).build());
            }
        }
    }
}
