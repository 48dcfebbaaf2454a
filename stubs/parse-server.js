// Test/CI stand-in: a real parse-server (on PostgreSQL) for the Android client (parse-android 1.13.1).
// Started by stubs/with-services.sh; health: GET http://127.0.0.1:1337/parse/health
const fs = require('fs');
const path = require('path');

const port = Number(process.env.PARSE_PORT || 1337);
const url = `http://127.0.0.1:${port}/parse`;
const workDir = process.env.PARSE_WORK_DIR || '/tmp/makankou-services/parse';

// fs-files-adapter and parse-server's log folder (made on require) are relative to the cwd:
// keep both in a tmp folder.
fs.mkdirSync(workDir, { recursive: true });
process.chdir(workDir);
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

ParseServer.startApp({
  appId: 'YOUR_PARSE_APPLICATION_ID',
  clientKey: 'YOUR_PARSE_CLIENT_KEY',
  masterKey: 'makankou-master-key',
  masterKeyIps: ['127.0.0.1', '::1'],
  readOnlyMasterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.PARSE_DATABASE_URI || 'postgres://parse:parse@127.0.0.1:54329/parse',
  filesAdapter: new FSFilesAdapter(),
  port,
  host: '127.0.0.1',
  mountPath: '/parse',
  serverURL: url,
  publicServerURL: url, // file URLs handed to the client
  logsFolder: path.join(workDir, 'logs'),
  allowClientClassCreation: true,
  enableAnonymousUsers: true,
  // Files are uploaded by the app with or without a logged-in user.
  fileUpload: {
    enableForPublic: true,
    enableForAnonymousUser: true,
    enableForAuthenticatedUser: true,
    allowedFileUrlDomains: ['127.0.0.1', 'localhost'],
  },
  // Options whose defaults change in a later version: set explicitly so 9.10.0 starts quietly.
  pages: { encodePageParamHeaders: true },
  requestComplexity: {
    includeDepth: 10, includeCount: 100, subqueryDepth: 10, queryDepth: 10,
    graphQLDepth: 20, graphQLFields: 200, batchRequestLimit: 100,
  },
  protectedFieldsOwnerExempt: true,
  protectedFieldsTriggerExempt: true,
  protectedFieldsSaveResponseExempt: false,
  installation: { duplicateDeviceTokenActionEnforceAuth: true },
  allowAggregationForReadOnlyMasterKey: false,
}).then(
  () => console.log(`parse-server listening at ${url}`),
  (err) => { console.error('parse-server failed to start:', err); process.exit(1); }
);
