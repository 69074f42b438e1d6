// Starts a page's Node.js service (objectmodel.services.Node), which runs
// "bin/node bootstrap.js <source> <guid> <token> <args...>" in the installed assets/node_bootstrap
// folder.
require(require('path').resolve(process.argv[2]));
