package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;
import br.com.norlavik.model.ConfigSessao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;

public class S3ClientFactory {
	static String clientRegion = "sa-east-1"; // Região de São Paulo
	private static final Logger LOGGER = LoggerFactory.getLogger(S3ClientFactory.class); 
    /**
     * Builds a new S3Client on every call from the keys in ConfigSessao. If either key is missing
     * it throws IllegalStateException after reporting to Bugsnag.
     */
    public static S3Client createS3Client() {
        // Obter credenciais do ConfigSessao no formato de String
        String accessKeyId = ConfigSessao.getPropriedade("aws.accessKeyId");
        String secretAccessKey = ConfigSessao.getPropriedade("aws.secretKey");
        // This comes from the static field, so it is never null unless that field is reassigned.
        // In practice only the two keys decide which branch runs.
        String regionStr = clientRegion; // "sa-east-1"

        // Verificar se as credenciais e a região estão disponíveis
        if (accessKeyId != null && secretAccessKey != null && regionStr != null) {
            // Configurar credenciais da AWS
            AwsBasicCredentials awsCredentials = AwsBasicCredentials.create(accessKeyId, secretAccessKey);

            // Criar e retornar o cliente S3 com o provedor de credenciais e a região
            return S3Client.builder()
                    .credentialsProvider(StaticCredentialsProvider.create(awsCredentials))
                    .region(Region.of(regionStr))
                    .build();
        } else {
            // Lançar exceção se as credenciais ou a região estiverem faltando
        	BugsnagManager.notify("25 S3ClientFactory");
            // Empty-string keys pass the null check and reach the builder unchanged.
            throw new IllegalStateException("Credenciais AWS ou região não encontradas no ConfigSessao.");
        }
    }
}
